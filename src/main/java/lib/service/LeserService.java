/*
 * Gathers reader data for listings and reminder output through one shared DoLeser.
 * getReadersWithLoanCount walks group 0 first and then every loan group; the per-group overload
 * selects that group's readers, caches group names in a map and counts each reader's loans. The
 * DTO methods load one reader, copy fields out and free the object.
 * setSalutationForSlowMailReaderDto loads the reader again by the DTO's identifier, so that DTO
 * must already carry one, for example from getSlowMailReaderDto.
 */
package lib.service;

import de.lorvatra.dataobj.Identifier;
import de.lorvatra.dataobj.WhereCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lib.data.A;
import lib.data.DoAusl;
import lib.data.DoAuslGru;
import lib.data.DoLeser;
import lib.dto.ReaderLoanCountDto;
import lib.dto.SlowLetterReaderDto;
import lib.dto.SlowMailReaderDto;

public class LeserService {
    private final DoLeser doLeser;

    public LeserService() {
        this.doLeser = new DoLeser();
    }

    public List<ReaderLoanCountDto> getReadersWithLoanCount() {
        List<ReaderLoanCountDto> readerDataList = new ArrayList<>();

        DoAuslGru doAuslGru = new DoAuslGru();

        // Only group ids are selected here; the names are fetched by the per-group overload.
        doAuslGru.select(A.AUSLGRUNI.getFieldName());

        // 0 is the id for a group which is not defined/empty
        readerDataList.addAll(getReadersWithLoanCount(new Identifier(0)));

        while (doAuslGru.nextRow()) {
            readerDataList.addAll(getReadersWithLoanCount(doAuslGru.getIdentifier()));
        }

        doAuslGru.free();
        doLeser.free();

        return readerDataList;
    }

    /**
     * Returns the readers whose group field equals the given id, each with the group's name and
     * the number of loan rows that reference the reader.
     */
    public List<ReaderLoanCountDto> getReadersWithLoanCount(Identifier loanGroupID) {
        List<ReaderLoanCountDto> readerDataList = new ArrayList<>();
        DoAusl doAusl = new DoAusl();
        DoAuslGru doAuslGru = new DoAuslGru();
        Map<Identifier, String> fetchedAuslGru = new HashMap<>();

        // 0 is the id for a group which is not defined/empty
        if (loanGroupID.getIntIdentifier() == 0) {
            doLeser.select("Vorname, Nachname, AkademGrad, " + A.AUSLGRUNI.getFieldName(),
                    new WhereCondition(doLeser, A.AUSLGRUNI, 0));
        } else {
            doLeser.select("Vorname, Nachname, AkademGrad, " + A.AUSLGRUNI.getFieldName(),
                    new WhereCondition(doLeser, A.AUSLGRUNI, loanGroupID.getIntIdentifier()));
        }

        while (doLeser.nextRow()) {
            Identifier auslGru = new Identifier(doLeser.getInt(A.AUSLGRUNI.getFieldName()));

            // Each group is loaded at most once per call. If the load fails, no name is stored and
            // the DTO receives null for it.
            if (!fetchedAuslGru.containsKey(auslGru) && doAuslGru.load(auslGru, A.AUSLGRUBZ.getFieldName())) {
                fetchedAuslGru.put(doAuslGru.getIdentifier(), doAuslGru.getText(A.AUSLGRUBZ));
            }
            readerDataList.add(new ReaderLoanCountDto(doLeser.getText("Nachname"), doLeser.getText("Vorname"),
                    doLeser.getText("AkademGrad"), auslGru, fetchedAuslGru.get(auslGru),
                    doAusl.count(A.LESER_NI.getFieldName(), doLeser.getIdentifier().getIntIdentifier())));
        }

        doAusl.free();
        doAuslGru.free();
        // Freeing doLeser here also happens inside the outer loop above, before the next group's
        // select reuses it.
        doLeser.free();

        return readerDataList;
    }

    public String getFullName(Identifier identifier) {
        doLeser.load(identifier, "Vorname, Nachname");
        // First name and last name separated by a single space.
        String fullName = String.format("%s %s", doLeser.getText("Vorname"), doLeser.getText("Nachname"));
        doLeser.free();
        return fullName;
    }

    public SlowLetterReaderDto getSlowLetterReaderDto(Identifier leserNi, boolean writeToGuardianIfAvailable) {
        doLeser.load(leserNi);
        SlowLetterReaderDto dto = new SlowLetterReaderDto();
        dto.setIdentifier(leserNi);
        dto.setAuslGruNi(new Identifier(doLeser.getInt(A.AUSLGRUNI)));
        dto.setLeserGruNi(new Identifier(doLeser.getInt(A.LESERGRUNI)));
        // The address lines, salutation and guardian flag all depend on
        // writeToGuardianIfAvailable.
        dto.setAddressLines(doLeser.getAdresslines(writeToGuardianIfAvailable));
        dto.setLastName(doLeser.getText("Nachname"));
        dto.setSalutation(doLeser.getSalutation(writeToGuardianIfAvailable));
        dto.setToWriteToGuardian(doLeser.isToWriteToGuardian(writeToGuardianIfAvailable));
        dto.setReportMsg(doLeser.getText(A.REPORT_MSG));
        doLeser.free();
        return dto;
    }

    public SlowMailReaderDto getSlowMailReaderDto(Identifier leserNi) {
        doLeser.load(leserNi);
        // The salutation is left unset here and is filled separately by
        // setSalutationForSlowMailReaderDto.
        SlowMailReaderDto dto = new SlowMailReaderDto();
        dto.setIdentifier(leserNi);
        dto.setLeserGruNi(new Identifier(doLeser.getInt(A.LESERGRUNI)));
        dto.setTitledFullName(doLeser.getTitledFullName());
        dto.setTitledFullNameErBe(doLeser.getTitledFullNameErBe());
        dto.setLastName(doLeser.getText("Nachname"));
        dto.setReportMsg(doLeser.getText(A.REPORT_MSG));
        dto.setMailGuardian(doLeser.getText("ErBeEmail"));
        dto.setProfessionalMail(doLeser.getText("emailGesch"));
        dto.setPrivateMail(doLeser.getText("emailPriv"));
        doLeser.free();
        return dto;
    }

    public SlowMailReaderDto setSalutationForSlowMailReaderDto(SlowMailReaderDto dto, boolean writeToGuardianIfAvailable) {
        doLeser.load(dto.getIdentifier());
        dto.setSalutation(doLeser.getSalutation(writeToGuardianIfAvailable));
        doLeser.free();
        return dto;
    }
}
