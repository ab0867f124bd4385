package lib.dto;

/**
 * The texts of a reader group that open and close its reminders.
 */
public class LeserGruDueTextDto {

	private String gruBeginText = "";
	private String gruClosingText = "";

	public String getGruBeginText() {
		return gruBeginText;
	}

	public void setGruBeginText(String gruBeginText) {
		this.gruBeginText = gruBeginText;
	}

	public String getGruClosingText() {
		return gruClosingText;
	}

	public void setGruClosingText(String gruClosingText) {
		this.gruClosingText = gruClosingText;
	}
}
