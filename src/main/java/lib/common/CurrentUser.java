package lib.common;

import lib.data.A;
import lib.data.DoUser;

/**
 * The program user working in a session, with the permission group and the location read from
 * the user table (Benutzer) when the user is built.
 */
public class CurrentUser
{
	private final String userName;
	private String groupId = "";
	private int standort;

	/**
	 * An id without a row in the user table gives an empty group and no location.
	 */
	public CurrentUser(String userName)
	{
		this.userName = userName;
		DoUser doUser = new DoUser();
		if (doUser.loadById(userName)) {
			groupId = doUser.getText("GruppenId");
			standort = doUser.getInt(A.STORTNI);
		}
		doUser.free();
	}

	public String getUserName()
	{
		return userName;
	}

	/**
	 * The permission group (GruppenId), "" when unknown.
	 */
	public String getGroupId()
	{
		return groupId;
	}

	/**
	 * The user's location (StOrtNi), 0 when none.
	 */
	public int getStandort()
	{
		return standort;
	}
}
