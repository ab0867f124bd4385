/*
 * Tests synchronisation between an OPAC and a desktop program that run in two JVMs. This JVM hosts
 * `MainServlet` behind the JDK's `HttpServer`, and fake servlet objects built by `proxy` supply
 * only the calls the servlet needs. A child JVM runs `Desktop.main`: the prepare phase creates the
 * desktop database with the OPAC's URL and synch ID, adds rows and backs the database up into
 * `WEBAPP`, where the servlet then opens it as its own. Order matters in `start`: the port is
 * known before prepare stores the URL, and the servlet is initialised only after the copy exists.
 * In the change phase the child lends a copy and runs `Main synch` against this JVM's HTTP server,
 * and the test waits until the data has crossed in both directions.
 */
package lib;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lib.common.Global;
import lib.common.Parameter;
import lib.ouic.ExtendedSessionData;
import lib.ouic.MainServlet;
import lib.ouic.Session;
import lib.wui.Main;

/**
 * J43, J44: this JVM is the OPAC (MainServlet on its own database, behind the JDK's HTTP server),
 * a second JVM the desktop (Desktop.main below, then `Main synch`). The OPAC's database is a copy
 * of the desktop's, made after its settings and first rows.
 */
class SynchTest
{
	/**
	 * The test JVM's home. The OPAC's webapp, the desktop's home and the child's output files all
	 * lie beneath it.
	 */
	static final File HOME = new File(System.getProperty("user.home"));
	/**
	 * Serves both as the servlet context's real path and as the target of the desktop's database
	 * backup.
	 */
	static final File WEBAPP = new File(HOME, "opac");
	/**
	 * Shared by both JVMs: prepare stores it as the desktop's synch ID before the backup, so the
	 * OPAC copy carries the same value.
	 */
	static final String SYNCH_ID = "s3cret";
	static MainServlet servlet = new MainServlet();
	/**
	 * One HTTP session for every call, whether it comes from the HTTP handler or a test method, so
	 * servlet state persists between requests.
	 */
	static HttpSession httpSession;
	static int port;

	@BeforeAll
	static void start() throws Exception
	{
		// Removes directories left by an earlier run so that prepare builds a fresh database and
		// backup.
		TestDatabase.deleteTree(WEBAPP);
		TestDatabase.deleteTree(new File(HOME, "desktop"));
		HOME.mkdirs();
		// Bound at once on an ephemeral port so that the port can be passed to prepare, but not
		// started until the servlet is ready.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		port = server.getAddress().getPort();
		// Prepare must finish (exit code 0) before the servlet starts, because the OPAC database
		// is the backup it writes.
		assertEquals(0, desktop("prepare").waitFor());
		new File(WEBAPP, "WEB-INF").mkdirs();
		// Points the OPAC at the database directory the backup created under `WEBAPP`; backslashes
		// are turned into slashes so that the JDBC URL also works with Windows paths.
		Files.writeString(new File(WEBAPP, "WEB-INF/pfb.properties").toPath(), "url=jdbc:derby:" + new File(WEBAPP, "Perpustakaan").getPath().replace('\\', '/'));
		Map<String, Object> attributes = new HashMap<>();
		// The session keeps its attributes in a map. Every other session method gets null, or a
		// zero value through `proxy`.
		httpSession = proxy(HttpSession.class, (m, a) -> m.equals("getAttribute") ? attributes.get(a[0]) : m.equals("setAttribute") ? attributes.put((String) a[0], a[1]) : null);
		// Every `getRealPath` answers the webapp directory, whatever its argument, and the context
		// path is /opac, matching the URL the desktop stored.
		ServletContext context = proxy(ServletContext.class, (m, a) -> m.equals("getRealPath") ? WEBAPP.getPath() : m.equals("getContextPath") ? "/opac" : null);
		servlet.init(proxy(ServletConfig.class, (m, a) -> m.equals("getServletContext") ? context : null));
		// Does the container's work for the desktop's requests: query parameters first, then the
		// body, which may overwrite them. A multipart body is split by hand, any other body is
		// parsed as form encoding.
		server.createContext("/opac/servlet/main", exchange -> {
			Map<String, String> params = new HashMap<>();
			parse(exchange.getRequestURI().getRawQuery(), params);
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.contains("boundary=")) {
				// The body is split at "--" plus the boundary from the Content-Type header; parts
				// without a name header, such as the preamble and the closing part, do not match
				// and are skipped.
				for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
					// Captures the field name, then skips the rest of that header line and the
					// following header lines up to an empty CRLF line, where the value begins.
					Matcher name = Pattern.compile("name=\"([^\"]*)\"[^\\n]*\\n(?:[^\\n]+\\n)*\\r\\n").matcher(part);
					if (name.find())
						params.put(name.group(1), part.substring(name.end(), part.length() - 2));
				}
			} else {
				parse(body, params);
			}
			// Every answer goes back with status 200 and the servlet's text as the body, so the
			// desktop judges success by the text alone.
			byte[] answer = call(exchange.getRequestMethod(), params).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
	}

	/** The desktop's JVM: Desktop.main with the phase, its home beside the OPAC's. */
	static Process desktop(String phase) throws Exception
	{
		// The child JVM gets its own user.home under `HOME/desktop`, so its database sits apart
		// from the OPAC's. It runs headless on the same classpath, with the phase, port and webapp
		// path as arguments, and its stdout and stderr go to `desktop-<phase>.txt`.
		return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Duser.home=" + new File(HOME, "desktop"),
				"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), Desktop.class.getName(), phase, String.valueOf(port), WEBAPP.getPath())
				.redirectErrorStream(true).redirectOutput(new File(HOME, "desktop-" + phase + ".txt")).start();
	}

	/**
	 * Parses form-encoded pairs into `params` with UTF-8 decoding. A null or empty string adds
	 * nothing, a later duplicate key overwrites an earlier one, and a pair without '=' maps to "",
	 * so "a=1&b" gives a→"1" and b→"".
	 */
	static void parse(String query, Map<String, String> params)
	{
		for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&"))
			params.put(URLDecoder.decode(pair.split("=", 2)[0], StandardCharsets.UTF_8), URLDecoder.decode(pair.contains("=") ? pair.split("=", 2)[1] : "", StandardCharsets.UTF_8));
	}

	/** Calls the servlet as its container would, with one HTTP session for all calls; returns the answer. */
	static synchronized String call(String method, Map<String, String> params)
	{
		StringWriter answer = new StringWriter();
		PrintWriter writer = new PrintWriter(answer);
		try {
			// The fake request answers only the method, parameters, UTF-8 encoding, the shared
			// session and a German locale; the response offers only a writer that collects the
			// answer.
			servlet.service(proxy(HttpServletRequest.class, (m, a) -> m.equals("getMethod") ? method : m.equals("getParameter") ? params.get(a[0])
					: m.equals("getCharacterEncoding") ? "UTF-8" : m.equals("getSession") ? httpSession : m.equals("getLocale") ? Locale.GERMANY : null),
					proxy(HttpServletResponse.class, (m, a) -> m.equals("getWriter") ? writer : null));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// Flushed so that everything the servlet printed is in the `StringWriter` before it is
		// read.
		writer.flush();
		return answer.toString();
	}

	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answers)
	{
		// Builds an interface proxy whose answers come from the name-based function. A null answer
		// for a primitive, non-void method would fail when unboxed, so it is replaced by that
		// type's default value, taken from a fresh one-element array: an int method gets 0, a
		// boolean method gets false.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			Object value = answers.apply(m.getName(), a);
			return value != null || !m.getReturnType().isPrimitive() || m.getReturnType() == void.class ? value
					: Array.get(Array.newInstance(m.getReturnType(), 1), 0);
		});
	}

	/**
	 * Returns the first column of the first row, so it suits single-value queries such as count or
	 * max, which always produce a row.
	 */
	static int intOf(Connection connection, String sql) throws Exception
	{
		try (ResultSet rs = connection.createStatement().executeQuery(sql)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void readerAndLoanGoToTheOpacAndAReservationComesBack() throws Exception
	{
		// This connection is the OPAC database the servlet opened. As copied it holds only reader
		// `S-1` and no loans.
		Connection opac = Global.getInstance().getMainConnection();
		assertEquals(1, intOf(opac, "select count(*) from Leser"));
		assertEquals(0, intOf(opac, "select count(*) from Ausleihe"));
		// a reservation on the OPAC, as its page makes it: reader S-1 for the second title
		ExtendedSessionData esd = (ExtendedSessionData) new Session().open(Locale.GERMANY, WEBAPP.getPath());
		// Makes a reservation on the OPAC side for the only reader and the highest catalogue
		// number (the second title); the return value 0 is taken as success.
		assertEquals(0, esd.getLendTransaction().bookReservation(intOf(opac, "select LeserNi from Leser"), intOf(opac, "select max(KatalogNi) from Katalog")));

		Process desktop = desktop("change");
		long end = System.currentTimeMillis() + 60000;
		// Polls for up to 60 s until the desktop's new reader and its loan have arrived and no
		// OPAC change-log row for the reservation remains, which shows the reservation was taken
		// over.
		while (System.currentTimeMillis() < end && (intOf(opac, "select count(*) from Leser where AusweisId = 'S-2'") == 0
				|| intOf(opac, "select count(*) from Ausleihe") == 0 || intOf(opac, "select count(*) from ChangeLog where TableName = 'Vormerkung'") > 0))
			Thread.sleep(200);
		// Closing the child's stdin ends its input, which stops `Main synch` and lets the child
		// exit.
		desktop.getOutputStream().close();
		assertTrue(desktop.waitFor(60, TimeUnit.SECONDS));
		String output = Files.readString(new File(HOME, "desktop-change.txt").toPath());
		// The child's output file is passed as the assertion message, so a failure shows what the
		// desktop printed.
		assertEquals(0, desktop.exitValue(), output);
		assertTrue(output.contains("synchronising with http://localhost:" + port + "/opac every 60 s"), output);

		assertEquals(1, intOf(opac, "select count(*) from Leser where AusweisId = 'S-2' and Nachname = 'Neu'"), output);
		assertEquals(1, intOf(opac, "select count(*) from Ausleihe a join Medien m on a.MedienNi = m.MedienNi join Leser l on a.LeserNi = l.LeserNi"
				+ " where m.MedienEtik = 'M-1' and l.AusweisId = 'S-2'"), output);
		// Opens the desktop's embedded database directly, which works here because the child JVM
		// has already exited.
		try (Connection desk = DriverManager.getConnection("jdbc:derby:" + new File(HOME, "desktop/Perpustakaan/Perpustakaan").getPath())) {
			assertEquals(1, intOf(desk, "select count(*) from Vormerkung v join Leser l on v.LeserNi = l.LeserNi where l.AusweisId = 'S-1'"), output);
			// The desktop's change log is empty once its own changes have been sent.
			assertEquals(0, intOf(desk, "select count(*) from ChangeLog"), output);
			// stopped, the thread resets the time of the last contact
			assertEquals(0, intOf(desk, "select PaWert from Parameter where ParmId = 'SynchLetzt'"), output);
		}
	}

	@Test
	void aWrongSynchIdIsRefusedTheRightOneTakesTheChange() throws Exception
	{
		// A mutable copy so that the ID, statement and action can be swapped between calls that
		// otherwise send the same form.
		Map<String, String> params = new HashMap<>(Map.of("special", "synch", "synchId", "wrong", "action", "freeSQL",
				"table", "KataNutz", "values", "delete from KataNutz where KatalogNi = 0"));
		// The wrong ID is refused, and the answer repeats the ID it received.
		assertEquals("wrong synchronization ID: wrong", call("POST", params));
		params.put("synchId", SYNCH_ID);
		assertEquals("OK", call("POST", params));
		params.put("values", "delete from KataNutz where NoSuchColumn = 1");
		// A statement that fails on the database is reported as contact made but failed, with the
		// error after the prefix.
		assertTrue(call("POST", params).startsWith("contact successful but failure: "));
		params.put("values", "update Katalog set Titel = 'Synched' where KatalogNi = 0");
		// The update on `Katalog`, sent for table `KataNutz`, also gets the failure prefix, not
		// "OK".
		assertTrue(call("POST", params).startsWith("contact successful but failure: "));
		params.put("action", "rename");
		assertEquals("unknown action rename", call("POST", params));
	}

	@Test
	void otherRequestsGetTheSessionPageAndTheLastDebugLines()
	{
		// A GET without the special parameter gets the normal session page.
		String page = call("GET", Map.of());
		assertTrue(page.contains("<title>Perpustakaan - Bibliotheksverwaltung</title>"), page);
		// Without the synch ID the debug lines are withheld, and the answer is empty.
		assertEquals("", call("GET", Map.of("special", "getlastdebugs")));
		// With the right ID the debug output includes the OPAC_SYNCH setting with this test's
		// port.
		assertTrue(call("GET", Map.of("special", "getlastdebugs", "synchId", SYNCH_ID)).contains("OPAC_SYNCH = http://localhost:" + port + "/opac"));
	}

	/**
	 * The desktop program. prepare: a new database with the OPAC's address and synchronisation ID, a
	 * reader S-1, a title with the copy M-1 and a second title, copied for the OPAC. change: a new
	 * reader S-2 borrows M-1, then `Main synch` runs until its input ends.
	 */
	public static class Desktop
	{
		/**
		 * Entry point of the child JVM. The first argument selects the phase, the second is the
		 * HTTP port and the third the backup target. The exit code reports the result to the test.
		 */
		public static void main(String[] args) throws Exception
		{
			// Opens or creates the database under the user.home that `desktop` set for the child.
			Main.openDatabase();
			int rc = 0;
			if (args[0].equals("prepare")) {
				// Must happen before the backup so that the OPAC's copy has the same settings.
				Parameter.getInstance().set(Parameter.OPAC_SYNCH, "http://localhost:" + args[1] + "/opac");
				Parameter.getInstance().set(Parameter.OPAC_SYNCH_ID, SYNCH_ID);
				TestDatabase.newReader("S-1", "Alt", "Anna");
				TestDatabase.newTitleWithCopies("Erster Titel", "M-1");
				TestDatabase.newTitleWithCopies("Zweiter Titel");
				// Derby's online backup writes a copy of the database into the directory given as
				// the third argument, the OPAC webapp.
				try (CallableStatement backup = Global.getInstance().getMainConnection().prepareCall("CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)")) {
					backup.setString(1, args[2]);
					backup.execute();
				}
			} else {
				TestDatabase.newReader("S-2", "Neu", "Nina");
				Main main = new Main(System.out, new BufferedReader(new InputStreamReader(System.in)));
				// The loan is made before synch starts so that it is among the changes sent.
				// Summing both return codes makes the exit code nonzero if either command fails.
				rc = main.run(new String[] { "lend", "S-2", "M-1" }) + main.run(new String[] { "synch" });
			}
			// Closes the connection before `System.exit`, so the database is not left open by a
			// JVM that is ending.
			Global.getInstance().closeMainConnection();
			System.exit(rc);
		}
	}
}
