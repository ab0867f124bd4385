package lib.common.catalogQuote;

/**
 * Called by a printing service once per page to lay out the page's content.
 */
@FunctionalInterface
public interface PrintPageCallback {

	PagePrintingResult printPage();
}
