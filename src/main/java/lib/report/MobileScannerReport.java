/*
 * Builds an HTML report of a mobile scanner import and opens it in a browser. The constructor
 * fixes the output file under the user data directory's loans folder. runCore writes a summary
 * table with the date, the import count and the failure count, then one row per failure listing
 * card number, media barcode and remark.
 */
package lib.report;

import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.print.ProportionalListReportByHtml;
import de.lorvatra.util.DateString;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import lib.common.DesktopExtendedSessionResources;
import lib.common.Global;
import lib.common.MobileScannerImport;
import lib.common.R;

public class MobileScannerReport extends ProportionalListReportByHtml {

	/**
	 * Relative widths of the three failure columns, with left alignment for each; propSumMax is
	 * the column span used by the helper rows.
	 */
	private static final int[] prop1 = {10, 10, 30};
	private static final int propSumMax = 52;
	private static final int[] allign1 = {0, 0, 0};

	private MobileScannerImport.Result result;

	public MobileScannerReport(DesktopExtendedSessionResources sessionResources, MobileScannerImport.Result result) throws IOException {
		super(sessionResources, Global.getPerpustakaanUserDataDir() + File.separator + "Ausleihen" + File.separator + "Scanner-Import-Report", R.getString("Scanner-Import-Bericht"), "Perpustakaan");
		this.result = result;
		setLeftMargin(4);
		setRightMargin(0);
	}

	public void runCore(DataObjectConstructionDetails docd) {
		beginHtml();

		outputTitle(R.getString("Scanner-Import-Bericht"));
		// The summary table uses no fixed proportions; the failure table then switches to prop1.
		setDefaultProportion(null);
		beginTableNormal();
		outputParameter(R.getString("Stand"), new DateString().getEditableDateStringShort());
		outputParameter(R.getString("Eingelesen"), String.valueOf(result.importCount));
		outputParameter(R.getString("Nicht_gefunden"), String.valueOf(result.failures.size()));
		endTable();

		setDefaultProportion(prop1);
		beginTable();
		// The header row is written only when failures exist, but the table is still opened and
		// closed when there are none.
		if (result.failures.size() > 0) {
			outputHead(new String[]{R.getString("Ausweis-Nr"), R.getString("Medien-Barcode"), R.getString("Bemerkung")}, prop1, allign1);
			Iterator<MobileScannerImport.Result.Failure> corrIter = this.result.failures.iterator();
			// The loop stops early once isToRun() returns false, and the status text shows each
			// failure's media label as it is written.
			while (isToRun() && corrIter.hasNext()) {
				MobileScannerImport.Result.Failure corr = corrIter.next();
				setStatusInformation(corr.medienEtik);
				println(new String[]{corr.ausweisId, corr.medienEtik, corr.description}, prop1, allign1);
			}
		}

		endTable();
		endHtml();
		presentInBrowser();
	}

	private void printHLineInTable() {
		out.writeln("<tr><td colspan=\"" + propSumMax + "\" ><hr></td></tr>");
	}

	private void printEmptyRow(int amount) {
		for (int i = 0; i < amount; i++) {
			out.writelnNonConverted("<tr><td colspan=\"" + propSumMax + "\">&nbsp;</td></tr>");
		}
	}

}
