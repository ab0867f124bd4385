/*
 * Backs up the whole database with `BackupDB` and merges the zip back into the same database,
 * checking how duplicates are reported and how identifiers are reassigned. The methods run in name
 * order because the last test deletes all readers, titles, copies and loans. Each zip is written
 * to the user home directory.
 */
package lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import lib.common.BackupDB;
import lib.common.Global;
import lib.common.TableCreator;
import lib.data.DoKata;
import lib.data.DoMedien;
import lib.wui.GlobalInWui;

/**
 * J22: a backup zip as BackupDB writes it is checked (`Main merge-backup-check ZIP`) and merged
 * into the database with new identifiers (`Main merge-backup ZIP`).
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class FusionTest
{
	@BeforeAll
	static void open()
	{
		TestDatabase.open();
	}

	@Test
	void backupIsCheckedThenMergedWithNewIdentifiers() throws Exception
	{
		int fuchs = TestDatabase.newReader("F1", "Fuchs", "Ida");
		// Gives the reader a group, which both copies of her must share after the merge.
		TestDatabase.setReaderInt(fuchs, "AuslGruNi", SchoolYearTest.group("7c"));
		DoMedien doMedien = new DoMedien();
		doMedien.load(TestDatabase.newOverdueCopy(fuchs, "Kafka, Franz", "Das Schloss", "FM1", -5));
		DoKata doKata = new DoKata();
		doKata.load(doMedien.getInt("KatalogNi"));
		// The ISBN lets the merge match the backup's title to the existing one instead of adding
		// it.
		doKata.setText("ISBN", "3123456789");
		doKata.save();
		String zip = new File(System.getProperty("user.home"), "other.zip").getPath();
		new BackupDB(GlobalInWui.getInstance()).backup(TableCreator.getAllDataObjects(), zip);

		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The check reports duplicate card and copy labels on standard error, so standard error is
		// captured and restored afterwards.
		System.setErr(new PrintStream(log, true, "UTF-8"));
		try {
			CirculationTest.run("", 0, "merge-backup-check", zip);
		} finally {
			System.setErr(err);
		}
		assertTrue(log.toString("UTF-8").contains("duplicate \"AusweisId\" F1"), log.toString("UTF-8"));
		assertTrue(log.toString("UTF-8").contains("duplicate \"MedienEtik\" FM1"), log.toString("UTF-8"));

		// The merged reader and copy get new identifiers, while the group and title stay shared.
		// The loan therefore exists twice, once for each reader.
		CirculationTest.run("", 0, "merge-backup", zip);
		ResultSet rs = Global.getInstance().getMainConnection().createStatement().executeQuery(
				"select l.LeserNi, l.AuslGruNi, m.MedienNi, m.KatalogNi from Ausleihe a join Leser l on a.LeserNi = l.LeserNi"
						+ " join Medien m on a.MedienNi = m.MedienNi where m.MedienEtik = 'FM1' order by l.LeserNi");
		assertTrue(rs.next());
		int[] old = { rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getInt(4) };
		assertTrue(rs.next());
		assertNotEquals(old[0], rs.getInt(1));
		assertEquals(old[1], rs.getInt(2));
		assertNotEquals(old[2], rs.getInt(3));
		assertEquals(old[3], rs.getInt(4));
		assertFalse(rs.next());
		// The title was matched by its ISBN, so only one catalogue entry exists.
		assertEquals(1, Global.getInstance().getCatalogCount());
	}

	@Test
	void backupTitleWithoutIsbnArrivesAsANewTitle() throws Exception
	{
		int katalogNi = TestDatabase.newTitleWithCopies("Sternbilder", "B-0001");
		String zip = new File(System.getProperty("user.home"), "noisbn.zip").getPath();
		new BackupDB(GlobalInWui.getInstance()).backup(TableCreator.getAllDataObjects(), zip);
		Global.getInstance().getMainConnection().createStatement().executeUpdate(
				"update Katalog set Titel = 'Heimatkunde' where KatalogNi = " + katalogNi);
		Global.getInstance().getMainConnection().createStatement().executeUpdate(
				"update Medien set MedienEtik = 'A-0001' where MedienEtik = 'B-0001'");

		CirculationTest.run("", 0, "merge-backup", zip);
		assertEquals("A-0001|Heimatkunde\nB-0001|Sternbilder", TestDatabase.rows("select m.MedienEtik, k.Titel from Medien m"
				+ " join Katalog k on m.KatalogNi = k.KatalogNi where m.MedienEtik like '_-0001%' order by 1"));
	}

	@Test
	void loanOfAReaderTheLimitLeftOutIsLeftOutToo() throws Exception
	{
		Global.getInstance().getMainConnection().createStatement().executeUpdate("delete from Ausleihe");
		for (String table : new String[] { "Medien", "Katalog", "Leser" })
			Global.getInstance().getMainConnection().createStatement().executeUpdate("delete from " + table);
		// Nine readers, each with one loan of its own title.
		for (int i = 1; i <= 9; i++)
			TestDatabase.newOverdueCopy(TestDatabase.newReader("L" + i, "Leser", "Nr" + i), "Autor", "Titel" + i, "LM" + i, -3);
		// Distinct ISBNs let each backup title match its existing title.
		Global.getInstance().getMainConnection().createStatement().executeUpdate("update Katalog set ISBN = 'ISBN000000' || Titel");
		String zip = new File(System.getProperty("user.home"), "limit.zip").getPath();
		new BackupDB(GlobalInWui.getInstance()).backup(TableCreator.getAllDataObjects(), zip);
		// Clears the loans so that any loan counted afterwards comes from the merge.
		Global.getInstance().getMainConnection().createStatement().executeUpdate("delete from Ausleihe");

		CirculationTest.run("", 0, "merge-backup", zip);
		// Besides the 9 existing readers, the merge adds only one reader and only that reader's
		// loan. Readers it leaves out bring none of their loans with them.
		assertEquals("10|1", TestDatabase.rows("select (select count(*) from Leser), (select count(*) from Ausleihe) from SYSIBM.SYSDUMMY1"));
	}
}
