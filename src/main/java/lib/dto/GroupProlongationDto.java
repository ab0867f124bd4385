/*
 * Immutable holder for one loan row: loan identifier, reader name, medium id, return date and
 * title, each set once by the constructor.
 */
package lib.dto;

import de.lorvatra.dataobj.Identifier;

import java.util.Date;

public class GroupProlongationDto {

    public final Identifier auslNi;
    public final String readerName;
    public final String mediaId;
    public final Date returnDate;
    public final String title;

    public GroupProlongationDto(Identifier auslNi, String readerName,
        String mediaId, Date returnDate, String title) {

        this.auslNi = auslNi;
        this.readerName = readerName;
        this.mediaId = mediaId;
        this.returnDate = returnDate;
        this.title = title;

    }
}
