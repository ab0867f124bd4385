/*
 * Supplies the opening and closing text of a notice for a reader group, preferring the group's own
 * text and falling back to the global due texts when that text is empty.
 */
package lib.common;

import de.lorvatra.dataobj.Identifier;

import lib.dto.LeserGruDueTextDto;
import lib.service.LeserGruService;

public interface SlowNotificationsInterface {
    default String getReaderGroupBeginningText(Identifier leserGruNi) {
        String beginingText = Parameter.getInstance().getDueText1();
        // A new LeserGruService is created on each call; the group texts must not be null, since
        // only emptiness is checked.
        LeserGruDueTextDto leserGruDueTextDto = new LeserGruService().getLeserGruppeDueText(leserGruNi);
        if (!leserGruDueTextDto.getGruBeginText().isEmpty()) {
            beginingText = leserGruDueTextDto.getGruBeginText();
        }
        return beginingText;
    }
    default String getReaderGroupClosingText(Identifier leserGruNi) {
        String beginingText = Parameter.getInstance().getDueText2();
        LeserGruDueTextDto leserGruDueTextDto = new LeserGruService().getLeserGruppeDueText(leserGruNi);
        if (!leserGruDueTextDto.getGruClosingText().isEmpty()) {
            beginingText = leserGruDueTextDto.getGruClosingText();
        }
        return beginingText;
    }
}
