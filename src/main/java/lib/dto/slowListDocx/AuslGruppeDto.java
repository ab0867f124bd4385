package lib.dto.slowListDocx;

import java.util.ArrayList;
import java.util.List;

/**
 * A loan group in the overdue list with its reader groups; the name is empty for readers without
 * loan group.
 */
public class AuslGruppeDto {

	private final String name;
	private final List<LeserGruppeDto> leserGruppeList = new ArrayList<>();

	public AuslGruppeDto(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<LeserGruppeDto> getLeserGruppeList() {
		return leserGruppeList;
	}
}
