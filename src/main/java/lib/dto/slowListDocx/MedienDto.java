package lib.dto.slowListDocx;

import de.lorvatra.dataobj.Identifier;

/**
 * The copy of an overdue loan: its identifier and barcode (0 and empty for a loan of a catalogue
 * entry without copy).
 */
public class MedienDto {

	private final Identifier medienNi;
	private final String medienEtik;

	public MedienDto(Identifier medienNi, String medienEtik) {
		this.medienNi = medienNi;
		this.medienEtik = medienEtik;
	}

	public Identifier getMedienNi() {
		return medienNi;
	}

	public String getMedienEtik() {
		return medienEtik;
	}
}
