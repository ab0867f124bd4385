/*
 * Damage records read through a left join with Leser, so each row also carries the reader's
 * columns. getTitledFullName builds the reader's name from AkademGrad, Nachname and Vorname
 * through DoLeserAddOn.
 */
package lib.data;

import de.lorvatra.dataobj.DataObjectConstructionDetails;

import java.sql.Connection;

/**
 * Beschaedigungen mit Leserdaten
 * mit zusaetzlichem getTitledFullName-Aufruf
 */
public class DoBeschaedLeser extends DoBeschaed {

	private DoLeserAddOn doLeserAddOn = new DoLeserAddOn(this);

	public DoBeschaedLeser(	DataObjectConstructionDetails docd) {
		super(docd);
	}

	public DoBeschaedLeser(Connection connection) {
		super(connection);
	}


	public String getSelectString() {
		return "select * from Beschaed left join Leser on Beschaed.LeserNi = Leser.LeserNi";
	}

	/**
	 * Builds the query from getSelectString instead of the inherited form. The left join keeps
	 * damage rows that have no matching reader, such as anonymized ones with LeserNi 0.
	 */
	@Override
	public boolean select(String fieldSelection, String whereCondition, String orderByFields) {

		StringBuilder queryExpression = new StringBuilder(getSelectString());

		// A null or empty condition adds no where clause; a blank order list adds no order by, and
		// otherwise the order columns pass through unifyColumnName.
		if ((whereCondition != null) && (!whereCondition.toString().equals(""))) {
			queryExpression.append(" where " + whereCondition);
		}

		if ((orderByFields != null) && (orderByFields.trim().length() > 0)) {
			queryExpression.append(" order by " + unifyColumnName(orderByFields));
		}

		return openQuery(queryExpression.toString());

	}

	public String getTitledFullName() {
		return doLeserAddOn.getTitledFullName("AkademGrad", "Nachname", "Vorname" );
	}

}
