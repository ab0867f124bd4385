/*
 * Base for data objects that may carry the extended session construction details. Subclasses read
 * these through the protected edocd field and must allow for it being null, since only some
 * constructors set it.
 */
package lib.data;

import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.IdentifyTemplate;

import java.sql.Connection;

import lib.common.ExtendedDataObjectConstructionDetails;

/**
 * edocd stays null unless a constructor receives ExtendedDataObjectConstructionDetails and stores them.
 */
public abstract class DataObjectWithSessionData extends DataObject
{
    protected ExtendedDataObjectConstructionDetails edocd;

    /**
     * Constructors without session details leave edocd null.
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
     * Session details passed here are not stored.
     */
    public DataObjectWithSessionData(DataObjectConstructionDetails details, int recordNumber)
    {
        super(details, recordNumber);
    }

    public DataObjectWithSessionData(DataObjectConstructionDetails details)
    {
        super(details);
        // Details of any other type leave edocd null.
        if (details instanceof ExtendedDataObjectConstructionDetails) {
            edocd = (ExtendedDataObjectConstructionDetails) details;
        }
    }

    /**
     * When the argument's static type is the extended type, overload resolution picks this
     * constructor over the DataObjectConstructionDetails one. Both store the details.
     */
    public DataObjectWithSessionData(ExtendedDataObjectConstructionDetails details)
    {
        super(details);
        edocd = details;
    }

    /**
     * The details are kept for subclasses, but the superclass is built from the connection alone,
     * so the details play no part in constructing the DataObject.
     */
    public DataObjectWithSessionData(Connection connection, ExtendedDataObjectConstructionDetails details)
    {
        super(connection);
        edocd = details;
    }

}
