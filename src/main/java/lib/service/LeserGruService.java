/*
 * Copies a reader group's begin and closing reminder texts into a DTO, loading the group into one
 * reused DoLeserGru and freeing it afterwards.
 */
package lib.service;

import de.lorvatra.dataobj.Identifier;

import lib.data.DoLeserGru;
import lib.dto.LeserGruDueTextDto;

public class LeserGruService {
    private final DoLeserGru doLeserGru;

    public LeserGruService() {
        this.doLeserGru = new DoLeserGru();
    }

    public LeserGruDueTextDto getLeserGruppeDueText(Identifier leserGruNi) {

        LeserGruDueTextDto dto = new LeserGruDueTextDto();
        doLeserGru.load(leserGruNi);
        dto.setGruBeginText(doLeserGru.getText("MahnTxBeg"));
        dto.setGruClosingText(doLeserGru.getText("MahnTxEnd"));

        doLeserGru.free();

        return dto;
    }

}
