/*
 * Writes an HTML page listing media taken from DoAuslLeserKata queries, one table row per result
 * row, inside a 100-column layout table. Call set before runCore, since runCore and runKata read
 * sort and previewDays. runCore opens the page and writes the title and heading rows. It then runs
 * one query for all rows, or, when SYSTEMID_CONCEPT is "K" and sort is "S", one query for
 * KlarSystNi 0 and then one per DoKlarSyst record in KlarSystBz order. Every loop checks isToRun,
 * and the table and page are still closed after a stop.
 */
package lib.common;

import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.SelfChainingDataObject;
import de.lorvatra.dataobj.SelfChainingDataObjectReader;
import de.lorvatra.dataobj.WhereCondition;
import de.lorvatra.io.HtmlFile;
import de.lorvatra.middle.AliveConfirmer;
import de.lorvatra.middle.FileOutputThread;
import de.lorvatra.util.Miscellaneous;

import lib.data.A;
import lib.data.DoAuslLeserKata;
import lib.data.DoKlarSyst;

public class SlowMediaList extends FileOutputThread {
	
	private String sort;
	private int previewDays;
	
	private DoAuslLeserKata doAuslLeserKata;
	private HtmlFile out;
    /**
     * Left indent in layout columns. Data rows span 4+10+1+51+1+20+1+5 = 93 of the 100 columns,
     * and the heading rule spans 4+96 = 100.
     */
    private int leftMargin = 4;
    
    // constructor
    
	public SlowMediaList(ExtendedSessionResources sessionResources) {
		super(sessionResources);
        // By default the page is written to the user data directory.
        setOutputFolder(Global.getPerpustakaanUserDataDir());
	}
	
	
	// business methods
	
    public String getFileName() {
        return "slowmedia" + HtmlFile.HTML_FILE_EXTENSION;
    }
	
	public void set(String sort, int previewDays)
	{
		this.sort = sort;
		this.previewDays = previewDays;
	}
	
	public void runCore(final DataObjectConstructionDetails docd)
		throws Exception
	{
        doAuslLeserKata = new DoAuslLeserKata(docd);

        out = new HtmlFile(writer, outputPath, (Global.isGerman() ? "S\u00e4umige Medien" : "Slow Media"), "Perpustakaan");
        out.outputHeader();

        beginTable();
        
        outputTitle();

        outputTableHeading();
        
        if ("K".equals(Parameter.getInstance().getValue(Parameter.SYSTEMID_CONCEPT)) && "S".equals(sort)) {
        	runKata(docd, 0);
        	
        	// Reads DoKlarSyst records sorted by KlarSystBz and runs one query for each record's
        	// number.
        	SelfChainingDataObjectReader scdor = new SelfChainingDataObjectReader() {

				@Override
				protected SelfChainingDataObject getNewDataObject() {
					return new DoKlarSyst();
				}

				@Override
				protected void doSomethingWith(
						final SelfChainingDataObject selfChainingDataObject) {
					runKata(docd, selfChainingDataObject.getInt(A.KLARSYST_NI));
				}
        	};
        	
        	// Delegates to this thread's isToRun, so the reader stops together with the list.
        	scdor.setAliveConfirmer(new AliveConfirmer() {

				@Override
				public boolean isToRun() {
					return SlowMediaList.this.isToRun();
				}
        	});
        	
        	scdor.readSortedByColumn("KlarSystBz");
        }
        else {
        	runKata(docd, -1);
        }

        endTable();

        out.outputFooter();
        out.close();
	}

    private void runKata(final DataObjectConstructionDetails docd, int KlarSystNi)
    {
        // Default ordering; when SYSTEMID_CONCEPT is "K" but sort is not "S", only
        // Katalog.SortFolge is used.
        String orderFields = "Katalog.SystemId, Katalog.SignFort, Katalog.SignTeil3, Katalog.SortFolge";
        
        if ("K".equals(Parameter.getInstance().getValue(Parameter.SYSTEMID_CONCEPT)) && !"S".equals(sort)) {
        	orderFields = "Katalog.SortFolge";
        }

        String query = doAuslLeserKata.getSelectString();
        WhereCondition wc = new WhereCondition(doAuslLeserKata);
        
        // -1 means no restriction by that number. Any other value, including the 0 of the first
        // grouped pass, adds a condition for it.
        if (KlarSystNi != -1) {
        	wc.append(A.KLARSYST_NI, KlarSystNi);
        }
        
  		// previewDays is handed to extendPreview, which extends the where condition before the
  		// query text is built.
  		doAuslLeserKata.extendPreview(wc, previewDays);
        query += " where " + wc.toString() + " order by " + orderFields;
        doAuslLeserKata.openQuery(query);
        // closeQuery sits in finally, so the query is closed also when writing fails or the loop
        // stops early.
        try {
        
            while (isToRun() && doAuslLeserKata.nextRow()) {
            	out.writeln("<TR VALIGN=TOP>");
    	        out.writeln("<TD COLSPAN=" + leftMargin + "> </TD>");
    	        out.writeln("<TD COLSPAN=10 NOWRAP>" + doAuslLeserKata.getSignatureMax() + "</TD>");
    	        out.writeln("<TD COLSPAN=1> </TD>");
    	        out.writeln("<TD COLSPAN=51>" + doAuslLeserKata.getText("RAKkurz") + "</TD>");
    	        out.writeln("<TD COLSPAN=1> </TD>");
    	        out.writeln("<TD COLSPAN=20>" + doAuslLeserKata.getText("MedienEtik") + "</TD>");
    	        out.writeln("<TD COLSPAN=1> </TD>");
    	        out.writeln("<TD COLSPAN=5>" + doAuslLeserKata.getText("MedArtKb") + "</TD>");
    	        out.writeln("</TR>");
    	    }
        
        } finally {
            doAuslLeserKata.closeQuery();
        }
    }
	
    private void outputTitle()
    {
    	out.writeln("<TR VALIGN=TOP>");
        out.writeln("<TD COLSPAN=100><CENTER><FONT SIZE=+2><B>" + sessionResources.getAppResStr("Liste_saeumiger_Medien") + "</B></FONT></CENTER></TD>");
        out.writeln("</TR>");
    }

    private void outputTableHeading()
    {
        out.writeln("<TR VALIGN=TOP>");
        out.writeln("<TD COLSPAN=" + leftMargin + "> </TD>");
        out.writeln("<TD COLSPAN=10><B>" + getLabel("Signatur") + "</B></TD>");
        out.writeln("<TD COLSPAN=1> </TD>");
        out.writeln("<TD COLSPAN=51><B>" + getLabel("Titel") + "</B></TD>");
        out.writeln("<TD COLSPAN=1> </TD>");
        out.writeln("<TD COLSPAN=20><B>" + getLabel("Medien-Etikett") + "</B></TD>");
        out.writeln("<TD COLSPAN=1> </TD>");
        out.writeln("<TD COLSPAN=5><B>" + getLabel("MA") + "</B></TD>");
        out.writeln("<TR><TD COLSPAN=" + leftMargin + "> </TD><TD COLSPAN=96><HR></TD></TR>");
    }

    private String getLabel(final String labelId)
    {
        return Miscellaneous.getReplacement(sessionResources.getAppResStr(labelId));
    }

    private void beginTable()
    {
        out.writeln("<TABLE ALIGN=BLEEDLEFT WIDTH=100% CELLSPACING=0 CELLPADDING=0 BORDER=0>");
        out.writeln("<TR>");
        // One hundred empty cells of 1% width fix the grid, so each COLSPAN below reads as a
        // percentage of the page width.
        for (int i=0; i<100; i++)
            out.writeln("<TD WIDTH=1%></TD>");
        out.writeln("</TR>");
    }

    private void endTable()
    {
        out.writeln("</TABLE>");
    }
}
