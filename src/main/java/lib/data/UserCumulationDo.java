/*
 * Abstract cumulation data object for user statistics that adds a visit count to the fields
 * written by the parent's set method.
 */
package lib.data;

import de.lorvatra.dataobj.DataObjectConstructionDetails;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;

public abstract class UserCumulationDo extends CumulationDo {
    /**
     * Adds no state; the time value goes straight to BasicStatisticKey.
     */
    public static class BasicUserStatisticKey extends BasicStatisticKey {
        public BasicUserStatisticKey(Date zeit) {
            super(zeit);
        }
    }

    public static class BasicUserStatisticValues extends BasicStatisticValues {
        /**
         * set writes visits; active is not written by any code here.
         */
        public int visits;
        public int active;
    }

    protected PreparedStatement stAddLoan;

    public UserCumulationDo(Connection connection) {
        super(connection);
    }

    public UserCumulationDo(DataObjectConstructionDetails construction) {
        super(construction);
    }

    public void set(
        BasicStatisticKey key,
        UserCumulationDo.BasicUserStatisticValues values
    ){
        // The parent writes its fields first, then visits goes into the BESUCHE column.
        super.set(key, values);
        setInt(A.BESUCHE, values.visits);
    }
}
