/*
 * Writes a Word report of readers and their loans, grouped by loan group, and saves it to the file
 * path given at construction. The caller sets the filter fields through the setters, then calls
 * perform. perform refreshes return dates when dynamic computing is on, asks SlowListDocxService
 * for groups up to a cutoff date, and walks the group → reader → loan tree. That walk writes
 * Heading1/2/3 paragraphs and bullet paragraphs into one main document part. Each bullet points at
 * numbering id 1, which the numbering part attached in printReaderInformation defines.
 */
package lib.common;

import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.Identifier;
import de.lorvatra.middle.AliveConfirmer;
import de.lorvatra.middle.ExemptibleManagerImplementation;
import de.lorvatra.middle.InterruptibleProcess2;
import de.lorvatra.middle.StatusInfoPresenter;

import java.io.File;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;

import lib.dto.slowListDocx.AuslGruppeDto;
import lib.dto.slowListDocx.AusleiheDto;
import lib.dto.slowListDocx.KatalogDto;
import lib.dto.slowListDocx.LeserDto;
import lib.dto.slowListDocx.LeserGruppeDto;
import lib.dto.slowListDocx.MedienDto;
import lib.service.SlowListDocxService;
import lib.wui.GlobalInWui;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.WordprocessingML.NumberingDefinitionsPart;
import org.docx4j.wml.P;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs as an interruptible process: the framework calls getName for display and perform to do the
 * work.
 */
public class SlowListDocxExport extends ExemptibleManagerImplementation implements InterruptibleProcess2{
    /**
     * One service instance per export; it turns the filter fields into the nested DTO list that
     * printDocument walks.
     */
    private final SlowListDocxService docxService = new SlowListDocxService();

    private static final Logger log = LoggerFactory.getLogger(SlowListDocxExport.class);
    private final DesktopExtendedSessionResources esr;
    private final String fileName;
    /**
     * Filter values passed unchanged to the service; any not set stay null, and previewDays stays
     * 0.
     */
    private Identifier auslGruNi;
    private Identifier leserGruNi;
    private String jahrgang;
    private String[] kurse;
    private int previewDays;

    // Numbering definition for a single-level bullet list (numId 1)
    private static final String BULLET_TEMPLATE = "<w:numbering xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:abstractNum w:abstractNumId=\"0\"><w:nsid w:val=\"12D402B7\"/><w:multiLevelType w:val=\"hybridMultilevel\"/><w:tmpl w:val=\"AECAFC2E\"/><w:lvl w:ilvl=\"0\" w:tplc=\"04090001\"><w:start w:val=\"1\"/><w:numFmt w:val=\"bullet\"/><w:lvlText w:val=\"\uf0b7\"/><w:lvlJc w:val=\"left\"/><w:pPr><w:ind w:left=\"360\" w:hanging=\"360\"/></w:pPr><w:rPr><w:rFonts w:ascii=\"Symbol\" w:hAnsi=\"Symbol\" w:hint=\"default\"/></w:rPr></w:lvl></w:abstractNum><w:num w:numId=\"1\"><w:abstractNumId w:val=\"0\"/></w:num></w:numbering>";

    /**
     * Only stores the session resources, used for localized strings, and the target path; no file
     * is touched until perform saves.
     */
    public SlowListDocxExport(final DesktopExtendedSessionResources esr, final String fileName) {
        this.esr = esr;
        this.fileName = fileName;
    }

    /**
     * The setters only store values, so they take effect only if called before perform, which
     * reads the fields when it runs.
     */
    public void setAuslGruNi(final Identifier auslGruNi) {
        this.auslGruNi = auslGruNi;
    }

    public void setLeserGruNi(final Identifier leserGruNi) {
        this.leserGruNi = leserGruNi;
    }

    public void setJahrgang(final String jahrgang) {
        this.jahrgang = jahrgang;
    }

    public void setKurse(final String[] kurse) {
        this.kurse = kurse;
    }

    public void setPreviewDays(final int previewDays) {
        this.previewDays = previewDays;
    }

    @Override
    public String getName() {
        return "Slow list Docx Export";
    }

    /**
     * Any exception is logged and rethrown wrapped in a RuntimeException; since the File is only
     * written at the save step, a failure earlier leaves no file behind.
     */
    @Override
    public void perform(DataObjectConstructionDetails dataObjectConstructionDetails, AliveConfirmer aliveConfirmer, StatusInfoPresenter statusInfoPresenter) {
        // Update the return date just in case dynamic computation date is being used before getting the loan set
        if (Global.getInstance().getDataManager().isDynamicReturnDateComputing())
            Global.getInstance().getDataManager().actualizeReturnDate(GlobalInWui.getInstance());

        try {
            final var wordPackage = WordprocessingMLPackage.createPackage();
            var mainDocumentPart = wordPackage.getMainDocumentPart();
            mainDocumentPart.addStyledParagraphOfText("Title", esr.getAppResStr("Liste_saeumiger_Leser") + " - " + esr.getAppResStr("Datum") + " " + new SimpleDateFormat("dd/MM/yyy").format(new Date()));

            // Cutoff date is now plus previewDays, e.g. 7 moves it one week ahead, 0 keeps it at
            // the current moment and a negative value moves it back.
            Calendar previewDate = Calendar.getInstance();
            previewDate.setTime(new Date());
            previewDate.add(Calendar.DAY_OF_YEAR, previewDays);
            printDocument(mainDocumentPart, docxService.getAuslGruppeList(auslGruNi, leserGruNi, jahrgang, kurse, previewDate.getTime()));

            File exportFile = new File(fileName);
            wordPackage.save(exportFile);
        } catch (final Exception e) {
            log.error("e: ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * The reassignments return the same part object each time, so all output lands in one document
     * in walk order: group heading, then per reader the name, contacts and list heading, followed
     * by that reader's loan bullets.
     */
    private void printDocument(MainDocumentPart mainDocumentPart, List<AuslGruppeDto> auslGruList) throws InvalidFormatException, JAXBException {
        for (AuslGruppeDto auslGru : auslGruList) {
            mainDocumentPart = printLoanGroupName(mainDocumentPart, auslGru);

            for (LeserGruppeDto leserGruppe : auslGru.getLeserGruppeList()) {
                for (LeserDto leser : leserGruppe.getLeserList()) {
                    mainDocumentPart = printReaderInformation(mainDocumentPart, leser);

                    for (AusleiheDto ausleihe : leser.getAusleiheList()) {
                        mainDocumentPart = printLoanInformation(mainDocumentPart, ausleihe);
                    }
                }
            }
        }
    }

    /**
     * Builds one line "Title (type / systemID signFort / label): dd-MM-yyyy (N days)" as a bullet.
     * N is the whole days from the loan end date to now: an end date 10.5 days ago gives 10, and
     * one 36 hours ahead gives -1 because toDays truncates toward zero.
     */
    private MainDocumentPart printLoanInformation(MainDocumentPart mainDocumentPart, AusleiheDto ausleihe) {
        final KatalogDto katalog = ausleihe.getKatalog();
        final MedienDto medien = ausleihe.getMedien();

        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        // List.of rejects null elements, so the catalog type and media label must be non-null. The
        // middle entry always contains a space and is therefore never removed by the empty filter
        // below.
        List<String> katalogInfo = List.of(katalog.getType(),
                                           katalog.getSystemID() + " " + katalog.getSignFort(),
                                           medien.getMedienEtik());
        katalogInfo = katalogInfo.stream().filter(item -> ! item.isEmpty()).collect(Collectors.toList());
        String text = String.format("%s (%s): %s (%d %s)",
                                    katalog.getTitle(),
                                    String.join(" / ", katalogInfo),
                                    dateFormat.format(ausleihe.getEndDate()),
                                    Duration.ofMillis(new Date().getTime() - ausleihe.getEndDate().getTime()).toDays(),
                                    esr.getAppResStr("Tage").toLowerCase());
        mainDocumentPart.addObject(createBulletPoint(text));

        return mainDocumentPart;
    }

    /**
     * Adds a Heading2 with first and last name, then attaches a numbering part built from
     * BULLET_TEMPLATE so that bullets using numId 1 resolve, then the contact bullets and a
     * Heading3 that introduces the loan list.
     */
    private MainDocumentPart printReaderInformation(MainDocumentPart mainDocumentPart, LeserDto leser) throws InvalidFormatException, JAXBException {
        // Print Reader name
        mainDocumentPart.addStyledParagraphOfText("Heading2", leser.getFirstName() + " " + leser.getLastName());

        final var bulletTemplate = BULLET_TEMPLATE;
        // The template string is parsed with JAXB; a malformed template would surface here as a
        // JAXBException.
        org.docx4j.wml.Numbering numberingDefinitionsPart = (org.docx4j.wml.Numbering) XmlUtils.unmarshalString(bulletTemplate);
        NumberingDefinitionsPart ndp  = new NumberingDefinitionsPart();
        mainDocumentPart.addTargetPart(ndp);
        ndp.setJaxbElement(numberingDefinitionsPart);

        // Print reader contact units
        mainDocumentPart = printReaderContactUnit("Privat_Fon", leser.getPrivatePhone(), mainDocumentPart);
        mainDocumentPart = printReaderContactUnit("Geschaeftlich_Fon", leser.getOfficePhone(), mainDocumentPart);
        mainDocumentPart = printReaderContactUnit("e-mail_privat", leser.getPrivateEmail(), mainDocumentPart);
        mainDocumentPart = printReaderContactUnit("e-mail_geschaeftlich", leser.getOfficeEmail(), mainDocumentPart);

        mainDocumentPart.addStyledParagraphOfText("Heading3", esr.getAppResStr("Saeumnisliste") + ":");

        return mainDocumentPart;
    }

    /**
     * title is a resource key, localized before output; a null or empty contact produces no bullet
     * at all, so readers show only the contacts they have.
     */
    private MainDocumentPart printReaderContactUnit(String title, String contact, MainDocumentPart mainDocumentPart) {
        if (contact != null && ! contact.isEmpty())
            mainDocumentPart.addObject(createBulletPoint(esr.getAppResStr(title) + ": " + contact));

        return mainDocumentPart;
    }

    /**
     * A group whose name is empty gets a localized fallback heading instead of "label: name"; the
     * name must not be null, since isEmpty is called on it.
     */
    private MainDocumentPart printLoanGroupName(MainDocumentPart mainDocumentPart, AuslGruppeDto loanGroupDto) {
        final String loanGroupName = loanGroupDto.getName();

        if (loanGroupName.isEmpty())
            mainDocumentPart.addStyledParagraphOfText("Heading1", esr.getAppResStr("SlowListDocx_NoLoanGroup"));
        else
            mainDocumentPart.addStyledParagraphOfText("Heading1", esr.getAppResStr("Ausleihgruppe") + ": " + loanGroupName);

        return mainDocumentPart;
    }

    /**
     * Wraps the text in a single unformatted run and marks the paragraph as list level 0 of numId
     * 1, the only numbering instance the template defines, so every bullet shares one list style.
     */
    private P createBulletPoint(String textContent) {
        final var wPara = new P();
        final var run = new org.docx4j.wml.R();
        final var text = new org.docx4j.wml.Text();
        text.setValue(textContent);
        run.getContent().add(text);
        wPara.getContent().add(run);

        // Construct bullet info
        final var ppr = new org.docx4j.wml.PPr();
        final var  numPr = new org.docx4j.wml.PPrBase.NumPr();
        var ilvl = new org.docx4j.wml.PPrBase.NumPr.Ilvl();
        ilvl.setVal(BigInteger.valueOf(0));
        numPr.setIlvl(ilvl);
        var  numId = new org.docx4j.wml.PPrBase.NumPr.NumId();
        numId.setVal(BigInteger.valueOf(1));
        numPr.setNumId(numId);
        ppr.setNumPr(numPr);
        wPara.setPPr(ppr);

        return wPara;
    }
}
