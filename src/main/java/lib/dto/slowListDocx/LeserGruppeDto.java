package lib.dto.slowListDocx;

import java.util.ArrayList;
import java.util.List;

/**
 * The readers of one reader group within a loan group of the overdue list.
 */
public class LeserGruppeDto {

	private final List<LeserDto> leserList = new ArrayList<>();

	public List<LeserDto> getLeserList() {
		return leserList;
	}
}
