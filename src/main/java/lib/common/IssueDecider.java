package lib.common;

import lib.data.DoKataDupl;

/**
 * Decides for learning aids whether a title is to be issued to a reader: it is if the title, or a
 * duplicate of it, is on the reader's book list (DataManager.getUserBookList). The list of the
 * last reader asked is kept until another reader or the other school year is asked for.
 */
public class IssueDecider {

	private final ExtendedDataObjectConstructionDetails edocd;
	private final DoKataDupl doKataDupl;

	private DataManager.UserBookList userBookList;

	public IssueDecider(ExtendedDataObjectConstructionDetails edocd) {
		this.edocd = edocd;
		doKataDupl = new DoKataDupl(edocd);
	}

	/**
	 * @param previewNextSchoolYear use the book list of the reader's next school year
	 */
	public synchronized boolean isToIssue(int katalogNi, int leserNi, boolean previewNextSchoolYear) {
		if (userBookList == null || userBookList.getLeserNi() != leserNi
				|| userBookList.isPreview() != previewNextSchoolYear) {
			userBookList = Global.getInstance().getDataManager().getUserBookList(leserNi, edocd, previewNextSchoolYear);
		}
		int kataDuplNi = doKataDupl.getDuplicateNi(katalogNi);
		for (DataManager.UserBookList.Book book : userBookList.getBooklist()) {
			if (book.getKatalogNi() == katalogNi || book.getKataDuplNi() == kataDuplNi) {
				return true;
			}
		}
		return false;
	}
}
