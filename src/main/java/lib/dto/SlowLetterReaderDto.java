/*
 * Mutable bean carrying per-reader letter data through plain getters and setters: identifiers for
 * the reader, its AuslGruNi and LeserGruNi, a guardian flag, address lines, last name, salutation
 * and a report message. No setter checks or converts its input, so every field holds exactly what
 * was last set and starts as null or false.
 */
package lib.dto;

import de.lorvatra.dataobj.Identifier;

public class SlowLetterReaderDto {
    private Identifier identifier;
    private Identifier auslGruNi;
    private Identifier leserGruNi;
    /**
     * The accessors are named isToWriteToGuardian and setToWriteToGuardian, so the bean property
     * name is toWriteToGuardian.
     */
    private boolean isToWriteToGuardian;
    /**
     * The array is stored and returned by reference, so changes made by a caller show up in this
     * object.
     */
    private String[] addressLines;
    private String lastName;
    private String salutation;
    /**
     * Kept apart from the address and name fields; no method here fills it.
     */
    private String reportMsg;

    public Identifier getIdentifier() {
        return identifier;
    }

    public void setIdentifier(Identifier identifier) {
        this.identifier = identifier;
    }

    public Identifier getAuslGruNi() {
        return auslGruNi;
    }

    public void setAuslGruNi(Identifier auslGruNi) {
        this.auslGruNi = auslGruNi;
    }

    public Identifier getLeserGruNi() {
        return leserGruNi;
    }

    public void setLeserGruNi(Identifier leserGruNi) {
        this.leserGruNi = leserGruNi;
    }

    public boolean isToWriteToGuardian() {
        return isToWriteToGuardian;
    }

    public void setToWriteToGuardian(boolean toWriteToGuardian) {
        isToWriteToGuardian = toWriteToGuardian;
    }

    public String[] getAddressLines() {
        return addressLines;
    }

    public void setAddressLines(String[] addressLines) {
        this.addressLines = addressLines;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getSalutation() {
        return salutation;
    }

    public void setSalutation(String salutation) {
        this.salutation = salutation;
    }

    public String getReportMsg() {
        return reportMsg;
    }

    public void setReportMsg(String reportMsg) {
        this.reportMsg = reportMsg;
    }
}
