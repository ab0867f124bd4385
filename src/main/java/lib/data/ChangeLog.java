/*
 * Subclasses ChangeLogStd without change and passes the logging file path to its constructor.
 */
package lib.data;

import de.lorvatra.dataobj.ChangeLogStd;

public class ChangeLog extends ChangeLogStd {

	public ChangeLog(String loggingFilePath) {
		super(loggingFilePath);
		
	}
	
}
