/*
 * Base for printing one reader's account. The constructors store the reader identifier and read
 * the USAGE parameter once into learnigAid. Subclasses fill the protected data-object fields while
 * they build their lists, and getReaderInfo relies on doLeser having been loaded first.
 */
package lib.rprint;

import de.lorvatra.appletserver.ProportionalListReportDirectly;
import de.lorvatra.dataobj.Identifier;

import java.util.Vector;

import lib.common.Parameter;
import lib.data.DoAuslGru;
import lib.data.DoAuslK;
import lib.data.DoAuslLeserKata;
import lib.data.DoKata;
import lib.data.DoLeser;
import lib.data.DoLizenz;
import lib.ouic.ExtendedSessionData;

public abstract class AccountPrinting extends ProportionalListReportDirectly {

	protected Identifier leserId;
	
	protected DoLeser doLeser;

	protected DoAuslLeserKata doAuslLeserKata; 

	protected DoAuslK doAuslK;

	protected DoLizenz doLizenz;

	protected DoAuslGru doAuslGru;

	protected DoKata doKata;

	protected boolean learnigAid; 

	public AccountPrinting(ExtendedSessionData sessionData, Vector<Identifier> identifiers) {
		// Only the first identifier is used; an empty vector makes firstElement throw
		// NoSuchElementException.
		this(sessionData, identifiers.firstElement());
	}
	
	public AccountPrinting(ExtendedSessionData sessionData, Identifier identifier) {
		super(sessionData);
		leserId = identifier;
		learnigAid = "learnAid".equals(Parameter.getInstance().getValue(Parameter.USAGE)); 
		setPrintingClass(AccountPrinting.class);
	}

	public String getPrinterJobName() {
		return "Account Printing";
	}

	protected String getReaderInfo() {
		String result = doLeser.getTitledFullNameWithAusweisId();
		// A group number above zero appends the group name in parentheses, e.g. "Name (Group)";
		// doAuslGru is created on first need and reused on later calls.
		if (doLeser.getInt("AuslGruNi") > 0) {
			if (doAuslGru == null) {
				doAuslGru = new DoAuslGru(sessionData);				
			}
			doAuslGru.load(doLeser.getInt("AuslGruNi"));
			result += " (" + doAuslGru.getText("AuslGruBz") + ")";
		}
		return result;
	}

}
