package lib.common;

/**
 * The kind of licence this installation runs under, and its name for the version description.
 */
public class ApplLicence
{
	public static final int LICENCE_LIGHT = 3;
	public static final int LICENCE_PROFESSIONAL = 7;

	private static int licenceType = Global.licenceType;

	private ApplLicence()
	{
	}

	public static void setLicenceType(int newLicenceType)
	{
		licenceType = newLicenceType;
	}

	/**
	 * The name of the licence type; any type not named otherwise is "Standard".
	 */
	public static String getLicenceDescription()
	{
		switch (licenceType) {
		case LICENCE_PROFESSIONAL:
			return "Professional";
		case LICENCE_LIGHT:
			return "Light";
		default:
			return "Standard";
		}
	}
}
