package lib.data;

import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.IdentifyTemplate;

import java.sql.Connection;

import lib.common.SessionInterface;

/**
 * sessionInterface stays null unless a constructor receives a SessionInterface and stores it.
 */
public abstract class DataObjectWithSessionData extends DataObject
{
    protected SessionInterface sessionInterface;

    /**
     * Constructors without session details leave sessionInterface null.
     */
    public DataObjectWithSessionData(Connection connection, IdentifyTemplate idTemplate)
    {
        super(connection, idTemplate);
    }

    public DataObjectWithSessionData(Connection connection, int recordNumber)
    {
        super(connection, recordNumber);
    }

    public DataObjectWithSessionData(Connection connection, String idInSource)
    {
        super(connection, idInSource);
    }

    public DataObjectWithSessionData(Connection connection)
    {
        super(connection);
    }

    /**
     * A SessionInterface passed here is not stored.
     */
    public DataObjectWithSessionData(DataObjectConstructionDetails details, int recordNumber)
    {
        super(details, recordNumber);
    }

    public DataObjectWithSessionData(DataObjectConstructionDetails details)
    {
        super(details);
        // Details of any other type leave sessionInterface null.
        if (details instanceof SessionInterface) {
            sessionInterface = (SessionInterface) details;
        }
    }

    public DataObjectWithSessionData(SessionInterface details)
    {
        super(details);
        sessionInterface = details;
    }

    public DataObjectWithSessionData(Connection connection, SessionInterface details)
    {
        // The session is kept even though the data object is built from the connection alone.
        super(connection);
        sessionInterface = details;
    }

}
