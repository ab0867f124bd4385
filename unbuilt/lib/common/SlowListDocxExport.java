/*
 * Builds a Word document that lists readers with loans due before now plus a preview window,
 * grouped by loan group, and saves it to a file. The setters configure the filters before perform
 * runs. perform walks loan groups, then each group's readers, then each reader's loans, and looks
 * up the medium and catalogue record for every loan that is due. A group heading and a reader
 * heading with contact details are written once, just before the first due loan for that group or
 * reader. The bullet paragraphs from createBulletPoint refer to numbering id 1, which
 * BULLET_TEMPLATE defines.
 */
package lib.common;

import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.WhereCondition;
import de.lorvatra.middle.AliveConfirmer;
import de.lorvatra.middle.ExemptibleManagerImplementation;
import de.lorvatra.middle.InterruptibleProcess2;
import de.lorvatra.middle.StatusInfoPresenter;

import java.io.File;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lib.data.A;
import lib.data.DoAusl;
import lib.data.DoAuslGru;
import lib.data.DoKata;
import lib.data.DoLeser;
import lib.data.DoMedien;
import lib.wui.GlobalInWui;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.WordprocessingML.NumberingDefinitionsPart;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A value of 0 in auslGruNi or leserGruNi means no filter on that field. A previewDays value of 0
 * lists only loans whose return date is already past.
 */
public class SlowListDocxExport extends ExemptibleManagerImplementation implements InterruptibleProcess2 {

	private static final Logger log = LoggerFactory.getLogger(SlowListDocxExport.class);
	
	private final DesktopExtendedSessionResources esr;
	private final String fileName;
	private int auslGruNi;
	private int leserGruNi;
	private int previewDays;
	
    /**
     * Defines abstract numbering 0 with a single bullet level, a 360 twip left indent and a 360
     * twip hanging indent, and binds it to numId 1, the id that createBulletPoint puts on every
     * bullet paragraph.
     */
    private static final String BULLET_TEMPLATE = 
    		"<w:numbering xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">" + 
    		"<w:abstractNum w:abstractNumId=\"0\">" +
    		"<w:nsid w:val=\"12D402B7\"/>" +
    		"<w:multiLevelType w:val=\"hybridMultilevel\"/>" +
    		"<w:tmpl w:val=\"AECAFC2E\"/>" + 
    		"<w:lvl w:ilvl=\"0\" w:tplc=\"04090001\">" + 
    		"<w:start w:val=\"1\"/>" + 
    		"<w:numFmt w:val=\"bullet\"/>" + 
    		"<w:lvlText w:val=\"\uf0b7\"/>" + 
    		"<w:lvlJc w:val=\"left\"/>" + 
    		"<w:pPr>" + 
    		"<w:ind w:left=\"360\" w:hanging=\"360\"/>" + 
    		"</w:pPr>" + 
    		"<w:rPr>" + 
    		"<w:rFonts w:ascii=\"Symbol\" w:hAnsi=\"Symbol\" w:hint=\"default\"/>" + 
    		"</w:rPr>" + 
    		"</w:lvl>" + 
    		"</w:abstractNum>" + 
    		"<w:num w:numId=\"1\">" + 
    		"<w:abstractNumId w:val=\"0\"/>" + 
    		"</w:num>" + 
    		"</w:numbering>";
	
	
	public SlowListDocxExport(DesktopExtendedSessionResources esr, String fileName) {
		this.esr = esr;
		this.fileName = fileName;
	}
	
	public void setAuslGruNi(int auslGruNi) {
		this.auslGruNi = auslGruNi;
	}

	public void setLeserGruNi(int leserGruNi) {
		this.leserGruNi = leserGruNi;
	}
	
	public void setPreviewDays(int previewDays) {
		this.previewDays = previewDays;
	}

	@Override
	public String getName() {
		return "Slow list Docx Export";
	}

	@Override
	public void perform(final DataObjectConstructionDetails details, final AliveConfirmer confirmer, final StatusInfoPresenter presenter) {
		// Return dates are recomputed first when dynamic computing is enabled, so the RUECKGABE
		// values read below are current.
		if (Global.getInstance().getDataManager().isDynamicReturnDateComputing()) {
			Global.getInstance().getDataManager().actualizeReturnDate(GlobalInWui.getInstance());
		}
	    try{
	
	       WordprocessingMLPackage wmlp = WordprocessingMLPackage.createPackage();
	       MainDocumentPart mainDocumentPart = wmlp.getMainDocumentPart();
	
	       mainDocumentPart.addStyledParagraphOfText("Title", esr.getAppResStr("Liste_saeumiger_Leser")+" - "+esr.getAppResStr("Datum")+" "+new SimpleDateFormat("dd/MM/yyy").format(new Date()));
	       
	       DoAuslGru gru = new DoAuslGru();
	       // Holds the reader numbers that already have a heading, so a reader with several due
	       // loans gets one heading and one contact block. The contains check compares boxed
	       // Integers with equals.
	       List list = new ArrayList<>();
	       if(auslGruNi != 0) {
	    	   gru.select("AuslGruNi, AuslGrubz",
				   new WhereCondition(gru, A.AUSLGRUNI, auslGruNi));
	       }
		   else {
	    	   gru.select("AuslGruNi, AuslGrubz");
		   }
		   
		   // Holds the name of the last group given a heading. A group gets its heading only when
		   // its first due loan is found, so groups with no due loans produce no output.
		   String s = "";
		   while(gru.nextRow()) {
			   
			   DoLeser leser = new DoLeser();
			   // With a reader group set, readers must match both the reader group and the current
			   // loan group.
			   if(leserGruNi != 0) {
			   leser.select("NACHNAME, VORNAME, FONPRIVAT, FONGESCH, EMAILPRIV, EMAILGESCH",
					   A.LESERGRUNI.getFieldName()+" = "+leserGruNi+" AND "+A.AUSLGRUNI.getFieldName()+" = "+gru.getInt("AuslGruNi"));
			   }
			   else {
				   leser.select("NACHNAME, VORNAME, FONPRIVAT, FONGESCH, EMAILPRIV, EMAILGESCH",
						   new WhereCondition(leser, A.AUSLGRUNI, gru.getInt("AuslGruNi")));
			   }
			   while(leser.nextRow()) {
				   
				   DoAusl ausl = new DoAusl();
				   ausl.select("LESERNI, MEDIENNI, RUECKGABE", 
						   new WhereCondition(ausl, A.LESER_NI, leser.getInt("LESERNI")), "LESERNI");
				   
			       while(ausl.nextRow()){
			    	  // The cutoff is rebuilt for each loan as the current moment plus previewDays
			    	  // days. For example, with previewDays 3 at noon on the 10th, the cutoff is
			    	  // noon on the 13th, so a loan due on the 12th is listed.
			    	  Calendar cal = Calendar.getInstance();
			    	  cal.setTime(new Date());
			    	  cal.add(Calendar.DATE, previewDays);
			    	  if(ausl.getDate("RUECKGABE").before(cal.getTime())) {
					       DoMedien medien = new DoMedien();
						   medien.select("MEDIENNI, KATALOGNI, MEDIENETIK", 
								   new WhereCondition(medien, A.MEDIEN_NI, ausl.getInt("MEDIENNI")));
						   // Only the first matching medium row is read, and its KATALOGNI then
						   // selects the catalogue record.
						   medien.nextRow();
						   
						   DoKata kata = new DoKata();
						   kata.select("RAKKURZ, SYSTEMID, SIGNFORT, MEDARTKB",
								   new WhereCondition(kata, A.KATALOG_NI, medien.getInt("KATALOGNI")));
						   kata.nextRow();
						   
			    		   if(!s.equals(gru.getText("AuslGrubz"))) {
			    			   s = gru.getText("AuslGrubz");
			    			   mainDocumentPart.addStyledParagraphOfText("Heading1", esr.getAppResStr("Ausleihgruppe")+": "+s);
			    		   }
			    		   if(!list.contains(leser.getInt("LESERNI"))) {
			    			   list.add(leser.getInt("LESERNI"));
			    			   mainDocumentPart.addStyledParagraphOfText("Heading2", leser.getText("NACHNAME")+" "+leser.getText("VORNAME"));
			    			   
			    		        // A numbering part carrying BULLET_TEMPLATE is attached each time
			    		        // a new reader heading is written.
			    		        NumberingDefinitionsPart part
			    		        = new NumberingDefinitionsPart();
			    		        mainDocumentPart.addTargetPart(part);
			    		        part.setJaxbElement((Numbering)
			    			       XmlUtils.unmarshalString(BULLET_TEMPLATE));
			    		        
			    		        // Each contact line is added only when its field is non-empty, so
			    		        // a reader with no contact data gets only the heading and the list
			    		        // title.
			    		        if(!leser.getText("FONPRIVAT").isEmpty()) mainDocumentPart.addObject(createBulletPoint(esr.getAppResStr("Privat_Fon")+": "+leser.getText("FONPRIVAT")));
			    		        if(!leser.getText("FONGESCH").isEmpty()) mainDocumentPart.addObject(createBulletPoint(esr.getAppResStr("Geschaeftlich_Fon")+": "+leser.getText("FONGESCH")));
			    		        if(!leser.getText("EMAILPRIV").isEmpty()) mainDocumentPart.addObject(createBulletPoint(esr.getAppResStr("e-mail_privat")+": "+leser.getText("EMAILPRIV")));
			    		        if(!leser.getText("EMAILGESCH").isEmpty()) mainDocumentPart.addObject(createBulletPoint(esr.getAppResStr("e-mail_geschaeftlich")+": "+leser.getText("EMAILGESCH")));
			    		        mainDocumentPart.addStyledParagraphOfText("Heading3", esr.getAppResStr("Saeumnisliste")+":");
			    		   }
					       
				    	   DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
				    	   // The day count is the elapsed time converted to whole days, truncated
				    	   // toward zero. A loan due at noon on the 10th, viewed at 11:00 on the
				    	   // 12th, shows 1. A loan listed through the preview window that is due
				    	   // in 2.5 days shows -2.
				    	   mainDocumentPart.addObject(createBulletPoint(kata.getText("RAKKURZ")+" ("+kata.getText("MEDARTKB")+" / "+kata.getText("SYSTEMID")+" "+kata.getText("SIGNFORT")+" / "+medien.getText("MEDIENETIK")+"): "+dateFormat.format(ausl.getDate("RUECKGABE"))+" ("+Duration.ofMillis(new Date().getTime() - ausl.getDate("RUECKGABE").getTime()).toDays()+" "+esr.getAppResStr("Tage").toLowerCase()+")"));
					       long daysOverdue = ChronoUnit.DAYS.between(new Date().toInstant(), new Date().toInstant());
					       Date returnDate = ausl.getDate("RUECKGABE");
			    	  }
				   }
			   }
		    }

	       // The file is written only after every group has been processed. Any exception along
	       // the way is logged, no file is saved and the error is passed on to the caller.
	       wmlp.save(new java.io.File(fileName));

	    }
	    catch (Exception e) {
	        // The error is logged and rethrown unchecked, so the caller sees the failure and no
	        // document is written.
	        log.error("e: ", e);
	        throw new RuntimeException(e);
	    }
	}

    /**
     * Wraps the text in a single run and sets numbering level 0 with numId 1 on the paragraph, so
     * Word renders it with the bullet from BULLET_TEMPLATE.
     */
    private P createBulletPoint(String para ) {
        P p = new P();
        org.docx4j.wml.R r = new org.docx4j.wml.R();

        Text t = new Text();
        t.setValue(para);

        r.getContent().add(t);
        p.getContent().add(r);

        // Create object for pPr
        PPr ppr = new PPr();
        // Create object for numPr
        PPrBase.NumPr ppprnumpr = new PPrBase.NumPr();
        // Create object for ilvl
        PPrBase.NumPr.Ilvl ppprnumprilvl = new PPrBase.NumPr.Ilvl();
        ppprnumpr.setIlvl(ppprnumprilvl);
        // The level value can be set after setIlvl because the NumPr keeps a reference to the same
        // object.
        ppprnumprilvl.setVal(BigInteger.valueOf(0));

        // Create object for numId
        PPrBase.NumPr.NumId ppprnumprnumid = new PPrBase.NumPr.NumId();
        ppprnumpr.setNumId(ppprnumprnumid);
        ppprnumprnumid.setVal(BigInteger.valueOf(1));

        // Add the objects to one another
        ppr.setNumPr(ppprnumpr);
        p.setPPr(ppr);

        return p;
    } 
	}
