package lib.dto.slowListDocx;

/**
 * The catalogue data of an overdue loan: short title, media type and class mark.
 */
public class KatalogDto {

	private final String title;
	private final String type;
	private final String systemID;
	private final String signFort;

	public KatalogDto(String title, String type, String systemID, String signFort) {
		this.title = title;
		this.type = type;
		this.systemID = systemID;
		this.signFort = signFort;
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	public String getSystemID() {
		return systemID;
	}

	public String getSignFort() {
		return signFort;
	}
}
