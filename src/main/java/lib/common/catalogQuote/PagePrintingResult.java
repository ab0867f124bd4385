package lib.common.catalogQuote;

/**
 * Outcome of printing one page of a catalogue quote.
 */
public enum PagePrintingResult {
	/** The page is done and another page is to follow. */
	GO_NEXT_PAGE,
	/** No entry was left to print, so the page stays empty and the document ends. */
	NO_MORE_ENTRY,
	/** The page could not be printed. */
	FAILED
}
