/*
 * Reads overdue loans from the main connection and turns them into a tree of loan groups, reader
 * groups, readers and loans. One WHERE clause and its parameter list are built from the filters
 * and reused unchanged by two queries: loans of copies, with the copy joined, and loans of
 * catalogue entries, without a copy. Both queries append to one row list, which is sorted and then
 * folded by nest. nest starts a new node whenever a key differs from the previous row, so the sort
 * keys must group rows the same way nest splits them.
 */
package lib.service;

import de.lorvatra.dataobj.Identifier;
import de.lorvatra.io.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import lib.common.Global;
import lib.data.DoAusl;
import lib.data.DoAuslGru;
import lib.data.DoAuslK;
import lib.data.DoLeserGru;
import lib.data.DoLeserKurse;
import lib.dto.slowListDocx.AuslGruppeDto;
import lib.dto.slowListDocx.AusleiheDto;
import lib.dto.slowListDocx.KatalogDto;
import lib.dto.slowListDocx.LeserDto;
import lib.dto.slowListDocx.LeserGruppeDto;
import lib.dto.slowListDocx.MedienDto;

/**
 * Reads the overdue loans (of copies and of catalogue entries) for the overdue list as a Word
 * file, nested by loan group, reader group and reader.
 */
public class SlowListDocxService {

	/** One overdue loan with its reader and groups, as read from the database. */
	private static class Row {
		int leserNi;
		String vorname;
		String nachname;
		String fonPrivat;
		String fonGesch;
		String emailPriv;
		String emailGesch;
		/**
		 * Empty rather than null for readers without a loan group, because the left join yields
		 * null and text turns it into "".
		 */
		String auslGruBz;
		int leserGruNi;
		String leserGruBz;
		KatalogDto katalog;
		MedienDto medien;
		Date rueckgabe;
	}

	/**
	 * Both selects share these columns, so read can fetch by column name whichever loan table is
	 * queried.
	 */
	private static final String READER_COLUMNS = "l.LeserNi, l.Vorname, l.Nachname, l.FonPrivat, l.FonGesch, "
			+ "l.emailPriv, l.emailGesch, g.AuslGruBz, l.LeserGruNi, lg.LeserGruBz, "
			+ "k.RAKkurz, k.MedArtKb, k.SystemId, k.SignFort, a.Rueckgabe";

	/**
	 * The inner join drops loans without a matching reader, while the left joins keep readers that
	 * have no loan group or reader group.
	 */
	private static final String READER_JOINS = " join Leser l on l.LeserNi = a.LeserNi"
			+ " left join " + DoAuslGru.tableName + " g on g.AuslGruNi = l.AuslGruNi"
			+ " left join " + DoLeserGru.tableName + " lg on lg.LeserGruNi = l.LeserGruNi";

	/**
	 * The loans due before the day of previewDate of the readers that fit the filters, each of
	 * which may be null (or empty, or an identifier of 0) for all: loan group, reader group,
	 * school year and courses (a reader taking any of them). Loan groups come in name order, the
	 * readers without loan group last; readers by name, loans by due date.
	 */
	public List<AuslGruppeDto> getAuslGruppeList(Identifier auslGruNi, Identifier leserGruNi, String jahrgang,
			String[] kurse, Date previewDate) {
		List<Object> parameters = new ArrayList<Object>();
		// Parameters are added in the same order as their placeholders are appended, and the list
		// is bound unchanged for both queries. The strict less-than leaves out loans due exactly
		// at the preview date.
		parameters.add(new java.sql.Date(previewDate.getTime()));
		StringBuilder filter = new StringBuilder(" where a.Rueckgabe < ?");
		if (auslGruNi != null && auslGruNi.getIntIdentifier() > 0) {
			filter.append(" and l.AuslGruNi = ?");
			parameters.add(auslGruNi.getIntIdentifier());
		}
		if (leserGruNi != null && leserGruNi.getIntIdentifier() > 0) {
			filter.append(" and l.LeserGruNi = ?");
			parameters.add(leserGruNi.getIntIdentifier());
		}
		if (jahrgang != null && jahrgang.trim().length() > 0) {
			filter.append(" and l.Jahrgang = ?");
			parameters.add(jahrgang.trim());
		}
		// Course codes are trimmed and blank or null entries are skipped, so {" M1", "", null}
		// gives the single code "M1".
		List<String> kursKbs = new ArrayList<String>();
		if (kurse != null) {
			for (String kurs : kurse) {
				if (kurs != null && kurs.trim().length() > 0) {
					kursKbs.add(kurs.trim());
				}
			}
		}
		if (!kursKbs.isEmpty()) {
			// One placeholder per course, so three codes give "?, ?, ?".
			filter.append(" and l.LeserNi in (select LeserNi from ").append(DoLeserKurse.tableName)
					.append(" where KursKb in (").append(String.join(", ", java.util.Collections.nCopies(kursKbs.size(), "?")))
					.append("))");
			parameters.addAll(kursKbs);
		}
		List<Row> rows = new ArrayList<Row>();
		Connection connection = Global.getInstance().getMainConnection();
		try {
			read(connection, "select " + READER_COLUMNS + ", m.MedienNi, m.MedienEtik from " + DoAusl.TABLE_NAME + " a"
					+ READER_JOINS + " left join Medien m on m.MedienNi = a.MedienNi"
					+ " left join Katalog k on k.KatalogNi = m.KatalogNi" + filter, parameters, true, rows);
			// Catalogue loans have no copy, so read fills in an empty medium instead of reading
			// the copy columns.
			read(connection, "select " + READER_COLUMNS + " from " + DoAuslK.tableName + " a" + READER_JOINS
					+ " left join Katalog k on k.KatalogNi = a.KatalogNi" + filter, parameters, false, rows);
		} catch (SQLException e) {
			Logger.getInstance().error(getClass(), e);
			// Rows already read are discarded and the SQL error reaches the caller unchecked.
			throw new IllegalStateException(e);
		}
		// false sorts before true, so readers with an empty loan group name come last. The group
		// and reader numbers follow their names so that same-named groups or readers stay apart,
		// as nest splits them by number.
		rows.sort(Comparator.comparing((Row row) -> row.auslGruBz.length() == 0)
				.thenComparing(row -> row.auslGruBz)
				.thenComparing(row -> row.leserGruBz)
				.thenComparingInt(row -> row.leserGruNi)
				.thenComparing(row -> row.nachname)
				.thenComparing(row -> row.vorname)
				.thenComparingInt(row -> row.leserNi)
				.thenComparing(row -> row.rueckgabe));
		return nest(rows);
	}

	private void read(Connection connection, String sql, List<Object> parameters, boolean withMedien, List<Row> rows)
			throws SQLException {
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < parameters.size(); i++) {
				// JDBC parameter indexes start at 1.
				statement.setObject(i + 1, parameters.get(i));
			}
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					Row row = new Row();
					row.leserNi = rs.getInt("LeserNi");
					row.vorname = text(rs, "Vorname");
					row.nachname = text(rs, "Nachname");
					row.fonPrivat = text(rs, "FonPrivat");
					row.fonGesch = text(rs, "FonGesch");
					row.emailPriv = text(rs, "emailPriv");
					row.emailGesch = text(rs, "emailGesch");
					row.auslGruBz = text(rs, "AuslGruBz");
					row.leserGruNi = rs.getInt("LeserGruNi");
					row.leserGruBz = text(rs, "LeserGruBz");
					row.katalog = new KatalogDto(text(rs, "RAKkurz"), text(rs, "MedArtKb"), text(rs, "SystemId"),
							text(rs, "SignFort"));
					// For catalogue loans this gives identifier 0 and an empty label.
					row.medien = withMedien ? new MedienDto(new Identifier(rs.getInt("MedienNi")), text(rs, "MedienEtik"))
							: new MedienDto(new Identifier(0), "");
					row.rueckgabe = rs.getDate("Rueckgabe");
					rows.add(row);
				}
			}
		}
	}

	/** Builds the nested lists from the sorted rows. */
	private List<AuslGruppeDto> nest(List<Row> rows) {
		List<AuslGruppeDto> result = new ArrayList<AuslGruppeDto>();
		AuslGruppeDto auslGruppe = null;
		LeserGruppeDto leserGruppe = null;
		LeserDto leser = null;
		Row last = null;
		for (Row row : rows) {
			// A new loan group resets the reader group, so an equal reader group number under a
			// different loan group still opens a new node. Rows (A,1,r5),(A,1,r7),(B,1,r7) give A
			// with r5 and r7, and B with its own r7.
			if (last == null || !row.auslGruBz.equals(last.auslGruBz)) {
				result.add(auslGruppe = new AuslGruppeDto(row.auslGruBz));
				leserGruppe = null;
			}
			// last is never null here, because on the first row leserGruppe is still null.
			if (leserGruppe == null || row.leserGruNi != last.leserGruNi) {
				auslGruppe.getLeserGruppeList().add(leserGruppe = new LeserGruppeDto());
				leser = null;
			}
			if (leser == null || row.leserNi != last.leserNi) {
				leser = new LeserDto(new Identifier(row.leserNi), row.vorname, row.nachname, row.fonPrivat, row.fonGesch,
						row.emailPriv, row.emailGesch);
				leserGruppe.getLeserList().add(leser);
			}
			leser.getAusleiheList().add(new AusleiheDto(row.katalog, row.medien, row.rueckgabe));
			last = row;
		}
		return result;
	}

	/**
	 * Null becomes "" and other values are trimmed, so later equals calls and the sort comparators
	 * never see null.
	 */
	private static String text(ResultSet rs, String column) throws SQLException {
		String value = rs.getString(column);
		return value == null ? "" : value.trim();
	}
}
