/*
 * Copies group rows from a DoAuslGru cursor into an in-memory Vector of AuslGru entries. It
 * answers lookups by label, by number, and along successor chains. The row constructor reads until
 * nextRow returns false. The no-argument constructor leaves the vector empty, so lookups then give
 * null, "" or false.
 */
package lib.data;

import java.util.Vector;

public final class AuslGruBuffer {

    public Vector<AuslGru> auslGruVector = new Vector<AuslGru>();

    public class AuslGru {
        public int AuslGruNi;
        public String AuslGruBz;
        public int Klassenstu;
        public int sortierung;
        public String AuslGruBzF;
        public int StOrtNi;
        public Boolean AuslGruIstArchiv;
    }

    public AuslGruBuffer(DoAuslGru auslGru) {
        while (auslGru.nextRow()) {
            AuslGru entry = new AuslGru();
            auslGruVector.add(entry);
            entry.AuslGruNi = auslGru.getInt("AuslGruNi");
            entry.AuslGruBz = auslGru.getText("AuslGruBz");
            entry.Klassenstu = auslGru.getInt("Klassenstu");
            entry.sortierung = auslGru.getInt("position");
            entry.AuslGruBzF = auslGru.getText("AuslGruBzF");
            entry.StOrtNi = auslGru.getInt("StOrtNi");
            entry.AuslGruIstArchiv = auslGru.getBoolean("AuslGruIstArchiv");
        }
    }
    public AuslGruBuffer() {
    }

    public AuslGru FindArchive(String auslGru) {
        return FindArchive(auslGru, 10);
    }
    /**
     * Finds a group by label. If it is not an archive, follows AuslGruBzF with index lowered by
     * one, so at most 10 links are taken. A pointing to archive B returns B. Once index hits 0,
     * the group found at that point is returned whether or not it is an archive, which also ends
     * cycles. An unknown label gives null.
     */
    private AuslGru FindArchive(String auslGru, int index) {
        AuslGru agx = auslGruVector
                .stream()
                .filter(b -> b.AuslGruBz.equals(auslGru))
                .findAny()
                .orElse(null);

        if (agx != null && index >= 1)
            if (agx.AuslGruIstArchiv)
                return agx;
            else
                return FindArchive(agx.AuslGruBzF, index - 1);
        else
            return agx;
    }

    public String getAuslGruBz(DoLeser leser) {
        // findAny returns one of the matches if several groups share a number. leser.getInt is
        // evaluated again for each entry.
        AuslGru ag = auslGruVector
                .stream()
                .filter(b -> b.AuslGruNi == leser.getInt(A.AUSLGRUNI))
                .findAny()
                .orElse(null);
        return ag == null ? "" : ag.AuslGruBz;
    }

    public Boolean getAuslGruIsArchive(DoLeser leser) {
        return getAuslGruIsArchive(leser.getInt(A.AUSLGRUNI));
    }
    public Boolean getAuslGruIsArchive(int AuslGruNi) {
        // Number 0 stands for no group and returns false without searching.
        if (AuslGruNi == 0)
            return false;
        AuslGru ag = auslGruVector
                .stream()
                .filter(b -> b.AuslGruNi == AuslGruNi)
                .findAny()
                .orElse(null);
        return ag == null ? false : ag.AuslGruIstArchiv;
    }
}
