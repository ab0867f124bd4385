/*
 * Starts a local CatalogueServer and points the program's three ISBN sources and its proxy setting
 * at it, so each Main command here gets its answers from that server. The sources are the MARC21
 * and Dublin Core SRU searches and the MAB text gateway. The run helper drives Main with an empty
 * input reader, checks the return code and returns the UTF-8 output. The lookup test compares the
 * record printed for each source. The cover test checks the saved image and that a fetch that
 * finds no cover leaves no file.
 */
package lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import catalogue.CatalogueServer;
import lib.common.Parameter;
import lib.wui.Main;

/** J16 and J17: a record by ISBN from SRU (MARC21, Dublin Core) or the MAB text gateway; a cover saved. */
class CatalogueLookupTest
{
	static CatalogueServer server;

	@BeforeAll
	static void open() throws Exception
	{
		TestDatabase.open();
		// The URLs below are built from getPort, not from the 0 passed here, so they use the port
		// the server actually reports.
		server = new CatalogueServer(0);
		String local = "http://localhost:" + server.getPort();
		Parameter p = Parameter.getInstance();
		// Each source is a URL prefix and a suffix with the ISBN placed between them; sources 1
		// and 2 send the same search and differ only in recordSchema, MARC21-xml against dc.
		p.setValue(Parameter.SRU_URL_BEFORE_ISBN, local + "/sru?version=1.1&operation=searchRetrieve&query=num%3D");
		p.setValue(Parameter.SRU_URL_AFTER_ISBN, "&recordSchema=MARC21-xml");
		p.setValue(Parameter.SRU2_URL_BEFORE_ISBN, local + "/sru?version=1.1&operation=searchRetrieve&query=num%3D");
		p.setValue(Parameter.SRU2_URL_AFTER_ISBN, "&recordSchema=dc");
		p.setValue(Parameter.SRU3_URL_BEFORE_ISBN, local + "/zack/cgi/nph-z?d=abebooks&z=@attr+5%3D100+@attr+1%3D7+%2522");
		p.setValue(Parameter.SRU3_URL_AFTER_ISBN, "%2522&p=1&m=1&f=mab&e=F&c=latin1&t=1&r=1");
		// the gateway of ImageFetcher is reached through the proxy setting
		p.setValue("ProxyHost", "localhost");
		p.setValue("ProxyPort", "" + server.getPort());
	}

	@AfterAll
	static void stop()
	{
		// Stopped once after all tests, as the server is started once for the whole class.
		server.stop();
	}

	static String run(int rc, String... args) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The empty StringReader gives end of input to any question Main asks; a wrong return code
		// fails here, before the output is returned.
		assertEquals(rc, new Main(new PrintStream(bytes, true, "UTF-8"), new BufferedReader(new StringReader(""))).run(args));
		return bytes.toString("UTF-8");
	}

	@Test
	void lookupReadsTheRecordOfEachSource() throws Exception
	{
		String record = "ISBN: 978-3-16-148410-0\nauthor: Meier, Anna\ntitle: Der Wald\nsubtitle: Ein Sachbuch\npublisher: Waldverlag, Berlin 2019\ncatchwords: Wald";
		assertEquals(record, run(0, "lookup", "978-3-16-148410-0", "1").trim());
		// The Dublin Core record has no subtitle, so only that text is removed from the expected
		// record and the subtitle line stays with nothing after its label.
		assertEquals(record.replace("Ein Sachbuch", ""), run(0, "lookup", "978-3-16-148410-0", "2").trim());
		assertEquals(record, run(0, "lookup", "978-3-16-148410-0", "3").trim());
		assertTrue(run(0, "lookup", "3-7657-2781-1", "3").contains("ISBN: 3-7657-2781-1\nauthor: Schulz, Bernd"));
		// An ISBN the server does not know makes lookup return 1 with a nothing found message,
		// checked for the MARC21 source and for the MAB gateway.
		assertTrue(run(1, "lookup", "978-0-00-000000-0", "1").contains("nothing found"));
		assertTrue(run(1, "lookup", "978-0-00-000000-0", "3").contains("nothing found"));
	}

	@Test
	void fetchCoverSavesTheImageOfTheGatewaysLink(@TempDir Path dir) throws Exception
	{
		String path = dir.resolve("cover").toString();
		assertTrue(run(0, "fetch-cover", "978-3-598-21500-1", path).contains("cover saved: " + path + ".png"));
		// ImageIO.read returns null for a file it cannot read, which would fail here with a
		// NullPointerException instead of a width mismatch.
		assertEquals(60, ImageIO.read(new File(path + ".png")).getWidth());
		assertTrue(run(1, "fetch-cover", "978-0-00-000000-0", dir.resolve("none").toString()).contains("no cover"));
		try (java.util.stream.Stream<Path> files = Files.list(dir)) {
			// Only cover.png may be in the folder: the failed fetch into none must not have
			// written anything.
			assertEquals(1, files.count());
		}
	}
}
