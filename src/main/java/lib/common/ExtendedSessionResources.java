package lib.common;

import de.lorvatra.middle.SessionResources;

import lib.data.DoLeser;

/**
 * Resources of one session of this application: the framework's session resources, the data
 * objects' construction details, the application texts and the reader the session deals with.
 */
public interface ExtendedSessionResources extends SessionResources, ExtendedDataObjectConstructionDetails
{
	/**
	 * The application text for the key, in the session's language.
	 */
	String getAppResStr(String resourceKey);

	/**
	 * The reader the session currently works on (e.g. the one at the counter).
	 */
	DoLeser getCurrentReader();

	/**
	 * The reader identified in this session.
	 */
	IdentifiedReader getIdentifiedReader();
}
