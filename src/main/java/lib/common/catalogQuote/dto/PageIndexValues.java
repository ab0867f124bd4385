package lib.common.catalogQuote.dto;

/**
 * The page number box of a catalogue quote page: its title and the page number.
 */
public class PageIndexValues {

	private String title;
	private int pageIndex;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}
}
