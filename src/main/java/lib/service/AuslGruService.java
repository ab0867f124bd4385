/*
 * Looks up a loan group's name by loading it into one reused DoAuslGru, which is freed after each
 * call.
 */
package lib.service;

import de.lorvatra.dataobj.Identifier;

import lib.data.DoAuslGru;

public class AuslGruService {
    private final DoAuslGru doAuslGru;

    public AuslGruService() {
        this.doAuslGru = new DoAuslGru();
    }

    public String getGroupName(Identifier auslGruNi) {
        doAuslGru.load(auslGruNi);
        String groupName = doAuslGru.getText("AuslGruBz");
        doAuslGru.free();
        return groupName;
    }
}
