/*
 * Runs the command-line Main with the argument info and checks what it prints, then checks how a
 * licence key taken from the settings is judged. run captures Main's output in a UTF-8 byte stream
 * and gives it empty input. It fails with that output as the message unless the exit code is 0.
 */
package lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lib.common.Global;
import lib.common.Parameter;
import lib.wui.Main;

/** J0: the database is created and opened, the version and the evaluation licence shown. */
class MainInfoTest
{
	@BeforeAll
	static void open()
	{
		TestDatabase.open();
	}

	static String run(String... args) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int rc = new Main(new PrintStream(bytes, true, "UTF-8"), new BufferedReader(new StringReader(""))).run(args);
		assertEquals(0, rc, bytes.toString("UTF-8"));
		return bytes.toString("UTF-8");
	}

	@Test
	void infoShowsVersionEvaluationAndCounts() throws Exception
	{
		String out = run("info");
		assertTrue(out.contains("6.4.004"), out);
		assertTrue(out.contains("evaluation: true"), out);
		assertTrue(out.contains("readers: "), out);
		// Besides the printed output, the closed damage codes in the database must be exactly
		// these three, sorted by abbreviation and joined by newlines.
		assertEquals("KR\nWS G\nZMF", TestDatabase.rows("select SchdCdAbk from SchadCodes where SchdIsClos = 1 order by SchdCdAbk"));
	}

	@Test
	void aKeyInTheSettingsLeavesEvaluationOn()
	{
		Parameter.getInstance().set(Parameter.LICENCE_KEY, "6.4-ABCD-EFGH-IJKL-MNOP");
		Global.getInstance().createGlobalDataObjects();
		// The global data objects are rebuilt after the key is set, so the check sees the key from
		// the settings; the key is rejected and the reader limit stays at 10.
		assertFalse(Global.getInstance().isLicenseOk("6.4-ABCD-EFGH-IJKL-MNOP"));
		assertTrue(Global.isEvaluation());
		assertEquals(10, Global.MAX_READER);
		Parameter.getInstance().set(Parameter.LICENCE_KEY, "");
	}
}
