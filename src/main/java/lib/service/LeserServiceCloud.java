/*
 * Builds a table of loans for group prolongation. Each row holds the loan id, the reader's titled
 * name, the media label, the return date and the catalog title. Every loan row is read and then
 * filtered in turn by loan group, by the catalog entry of a given media label and by course. The
 * group and course filters are skipped when their argument is null or empty, while medienId must
 * not be null because isEmpty is called on it. Data objects are created per call, reused for every
 * loan and freed at the end.
 */
package lib.service;

import de.lorvatra.dataobj.Identifier;
import de.lorvatra.dataobj.WhereCondition;

import java.util.ArrayList;
import java.util.List;

import lib.data.A;
import lib.data.DoAusl;
import lib.data.DoKata;
import lib.data.DoLeser;
import lib.data.DoLeserKurse;
import lib.data.DoMedien;
import lib.dto.GroupProlongationDto;

public class LeserServiceCloud {
    private final DoLeser doLeser;

    public LeserServiceCloud() {
        this.doLeser = new DoLeser();
    }
    public List<GroupProlongationDto> loadTable(Identifier auslGruNi, String medienId, String kurs) {
        List<GroupProlongationDto> loans = new ArrayList<>();
        DoAusl doAusl = new DoAusl();
        DoMedien doMedien = new DoMedien();
        DoKata doKata = new DoKata();
        DoMedien barcodeMedienEntry = new DoMedien();
        DoLeserKurse leserKurse = new DoLeserKurse();

        // The condition 1 = 1 selects every loan row.
        doAusl.select(A.LESER_NI.getFieldName() + ", " + A.MEDIEN_NI.getFieldName() + ", Rueckgabe", "1 = 1");

        while(doAusl.nextRow()) {
            doLeser.load(doAusl.getInt(A.LESER_NI), "Nachname, Vorname, AkademGrad, " + A.AUSLGRUNI.getFieldName());

            int loanGroup = doLeser.getInt(A.AUSLGRUNI);

            // A null group id disables the group filter.
            if((auslGruNi != null) && (!auslGruNi.equals(new Identifier(loanGroup)))) {
                continue;
            }

            doMedien.load(doAusl.getIdentifier(), A.MEDIENETIK.getFieldName() + ", " + A.KATALOG_NI.getFieldName());
            int katalogNi = doMedien.getInt(A.KATALOG_NI);

            try {
                // The label is parsed as a number and looked up again for each loan to find the
                // catalog entry it belongs to.
                if (!medienId.isEmpty()) {
                    // parsed as a number so that the input cannot alter the query
                    if (barcodeMedienEntry.select(A.KATALOG_NI.getFieldName(), A.MEDIENETIK.getFieldName() + " = " + Long.parseLong(medienId.trim()))) {
                        barcodeMedienEntry.nextRow();
                    }
                }
            } catch (Exception e) {

            }
            // A loan is kept only if its medium shares the catalog entry of the searched label, so
            // any copy of the same title matches.
            if ((!medienId.isEmpty()) && (barcodeMedienEntry.getInt(A.KATALOG_NI) != katalogNi)) {
                continue;
            }

            leserKurse.select(A.KURS_KB.getFieldName(), new WhereCondition(leserKurse, A.LESER_NI, doLeser.getInt(A.LESER_NI)));

            List<String> courses = new ArrayList<>();

            while (leserKurse.nextRow()) {
                courses.add(leserKurse.getText(A.KURS_KB));
            }

            // The course filter keeps only loans whose reader takes exactly that course code.
            if ((kurs != null) && (!kurs.isEmpty())) {
                if (!courses.contains(kurs)) {
                    continue;
                }
            }

            doKata.load(katalogNi, "titel");

            loans.add(new GroupProlongationDto(doAusl.getIdentifier(), doLeser.getTitledFullName(), doMedien.getText(A.MEDIENETIK), doAusl.getDate("Rueckgabe"), doKata.getText("Titel")) );
        }
        doAusl.free();
        doMedien.free();
        doKata.free();
        barcodeMedienEntry.free();
        leserKurse.free();
        doLeser.free();

        return loans;
    }
}
