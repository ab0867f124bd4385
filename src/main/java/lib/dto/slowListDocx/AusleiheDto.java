/*
 * Holds one loan entry made of a catalog record, a medium and an end date. Equality and hashing
 * use only the medium's integer identifier, so two entries for the same medium are equal whatever
 * their catalog or date.
 */
package lib.dto.slowListDocx;

import java.util.Date;

public class AusleiheDto {

    private KatalogDto katalog;
    private MedienDto medien;
    private java.util.Date endDate;

    public AusleiheDto(KatalogDto katalog,MedienDto medien,java.util.Date endDate) {
        this.katalog = katalog;
        this.medien = medien;
        this.endDate = endDate;
    }

    public KatalogDto getKatalog() {
        return katalog;
    }

    public void setKatalog(KatalogDto katalog) {
        this.katalog = katalog;
    }

    public MedienDto getMedien() {
        return medien;
    }

    public void setMedien(MedienDto medien) {
        this.medien = medien;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date vormerkDat) {
        this.endDate = vormerkDat;
    }


    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof AusleiheDto)) {
            return false;
        }

        // Throws NullPointerException if either entry has a null medium or a null medienNi,
        // because both chains are followed before comparing.
        return (getMedien().getMedienNi().getIntIdentifier() == ((AusleiheDto) obj).getMedien().getMedienNi()
                .getIntIdentifier());
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals by hashing the same integer that equals compares.
        return getMedien().getMedienNi().getIntIdentifier();
    }

}
