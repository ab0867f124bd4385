/*
 * Reads catalog entries through one DoKata and one DoMedien held for the service's lifetime. Each
 * method runs its query, copies the values out, then frees the objects so the next call starts
 * fresh.
 */
package lib.service;

import de.lorvatra.dataobj.Identifier;
import de.lorvatra.dataobj.WhereConditionForPrepStmts;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lib.common.catalogQuote.dto.CatalogQuoteTableDto;
import lib.data.A;
import lib.data.DoKata;
import lib.data.DoMedien;

public class KatalogService {
    private final DoKata doKata;
    private final DoMedien doMedien;

    public KatalogService() {
        this.doKata = new DoKata();
        this.doMedien = new DoMedien();
    }

    public List<CatalogQuoteTableDto> getQuantityInformation(List<Identifier> identifiers) {
        List<CatalogQuoteTableDto> dtoList = new ArrayList<>();

        // An empty list returns at once, so no query with an empty IN list is built.
        if (identifiers.isEmpty()) {
            return dtoList;
        }

        // Selects id, EAN and short title for the given ids, joined as plain integers into an IN
        // clause. Duplicates in the input therefore do not produce duplicate rows.
        doKata.select(String.join(", ", List.of(A.KATALOG_NI.getFieldName(), "EAN", "RAKkurz")),
                String.format("%s in (%s)", A.KATALOG_NI.getFieldName(), identifiers.stream()
                        .map(identifier -> String.valueOf(identifier.getIntIdentifier()))
                        .collect(Collectors.joining(", "))));
        while (this.doKata.nextRow()) {
            CatalogQuoteTableDto rowDto = new CatalogQuoteTableDto();
            rowDto.identifier = this.doKata.getIdentifier();
            rowDto.EAN = this.doKata.getText("EAN");
            rowDto.title = this.doKata.getText("RAKkurz");
            // The available quantity is the number of media rows pointing at this catalog entry,
            // counted separately for each row.
            rowDto.availableQuantity = this.doMedien.count(A.KATALOG_NI.getFieldName(), new WhereConditionForPrepStmts(A.KATALOG_NI, rowDto.identifier));

            dtoList.add(rowDto);
        }
        doKata.free();
        doMedien.free();
        return dtoList;
    }

    public List<Identifier> getEntriesWithAnEAN() {
        List<Identifier> identifiers = new ArrayList<>();

        // Only entries whose EAN differs from the empty string are returned.
        doKata.select(A.KATALOG_NI.getFieldName(), "EAN != ''");
        while (this.doKata.nextRow()) {
            identifiers.add(this.doKata.getIdentifier());
        }
        doKata.free();

        return identifiers;
    }

    public double getEntryPrice(Identifier identifier) {
        // Loads only the NormPreis column of the entry.
        this.doKata.load(identifier, "NormPreis");
        double unitPrice = doKata.getDouble("NormPreis");
        this.doKata.free();
        return unitPrice;
    }
}
