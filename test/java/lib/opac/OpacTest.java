/*
 * Drives the OPAC page controllers (butlers) the way their JSPs do: `handleRequest` with a fake
 * request and response, then the getters the page would call. `Browser` holds one session's
 * attribute map and `ExtendedSessionData`, so login and pending actions carry over from one call
 * to the next. `data` creates three readers, three titles, two loans and a stored file once for
 * all tests, and several tests read that shared state. The remaining tests cover the reader
 * account page, the start page's database report, restoring from a backup zip and cover images
 * served by a local `CoverServer`.
 */
package lib.opac;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import covers.CoverServer;
import de.lorvatra.markup.JspButler;
import de.lorvatra.markup.JspSessionStd;
import de.lorvatra.util.Crypt;
import de.lorvatra.util.KeyValuePair;
import de.lorvatra.wuic.GlobalInWuicStd;
import lib.TestDatabase;
import lib.common.BackupDB;
import lib.common.Global;
import lib.common.Parameter;
import lib.common.TableCreator;
import lib.data.A;
import lib.data.DoAusl;
import lib.data.DoKatDatei;
import lib.data.DoKata;
import lib.data.DoLeser;
import lib.data.DoMedArt;
import lib.data.DoMedien;
import lib.data.DoVormerkung;

/**
 * J39-J42, J33, J17: the OPAC pages' butlers driven as the JSPs drive them (handleRequest, then
 * what the page shows), with a small fake browser, on the test database.
 */
class OpacTest
{
	/**
	 * The servlet context's real path, so exported files and the backup zip land in this temporary
	 * directory.
	 */
	@TempDir
	static Path webapp;
	static int lea, karl, mia, wald, welt;

	@BeforeAll
	static void data()
	{
		TestDatabase.open();
		lea = TestDatabase.newReader("O-1", "Lang", "Lea");
		karl = TestDatabase.newReader("O-2", "Kurz", "Karl");
		mia = TestDatabase.newReader("O-3", "Maier", "Mia");
		DoLeser doLeser = new DoLeser();
		doLeser.load(mia);
		doLeser.setText("LsPasswort", Crypt.encrypt("mia"));
		doLeser.save();
		doLeser.load(lea);
		doLeser.setText("LsPasswort", Crypt.encrypt("geheim"));
		doLeser.setText("emailPriv", "lea@example.org");
		doLeser.setDate("Geboren", Date.valueOf("2010-05-04"));
		doLeser.save();
		doLeser.free();
		wald = title("Der Wald", "Meier, Anna", "978-3-16-148410-0", "Wald", DoMedArt.StaticShortDescriptions[0], "O-M1");
		title("Das Meer", "Schulz, Bernd", "3-7657-2781-1", "Meer", DoMedArt.StaticShortDescriptions[0], "O-M2");
		// Uses a different medium type from the other two titles so that the medium-type filter
		// can single it out.
		welt = title("Weltgeschichte", "Huber, Carl", "978-3-598-21500-1", "Geschichte", DoMedArt.StaticShortDescriptions[2], "O-M3");
		DoMedien doMedien = new DoMedien();
		doMedien.loadByBarcode("O-M3");
		doMedien.setDate(A.KAUF_DAT, Date.valueOf(LocalDate.now().minusYears(2)));
		doMedien.save();
		DoAusl doAusl = new DoAusl();
		doMedien.loadByBarcode("O-M1");
		doAusl.book(doMedien.getIdentifyValueInt(), karl, Date.valueOf(LocalDate.now().plusDays(20)));
		doMedien.loadByBarcode("O-M2");
		doAusl.book(doMedien.getIdentifyValueInt(), lea, Date.valueOf(LocalDate.now().plusDays(3)));
		doAusl.free();
		doMedien.free();
		DoKatDatei doKatDatei = new DoKatDatei();
		doKatDatei.newRowWithNextIdentifierAllocation();
		doKatDatei.setInt(A.KATALOG_NI, wald);
		doKatDatei.setText(A.DATEINAME, "wald.txt");
		// Stored in the database as wald.txt for "Der Wald"; the openfile action writes these
		// bytes out under the webapp.
		doKatDatei.setBytes(A.DATEIDATEN, "Ein Text zum Wald".getBytes());
		doKatDatei.insert();
		doKatDatei.free();
	}

	/**
	 * `newTitleWithCopies` sets only the title and one copy, so the catalogue row is reloaded to
	 * add author, ISBN, catchword and medium type.
	 */
	static int title(String title, String author, String isbn, String catchword, String medArt, String barcode)
	{
		int id = TestDatabase.newTitleWithCopies(title, barcode);
		DoKata doKata = new DoKata();
		doKata.load(id);
		doKata.setText("Autor", author);
		doKata.setText("ISBN", isbn);
		doKata.setText("Schlagwort", catchword);
		doKata.setText(A.MEDART_KB, medArt);
		doKata.save();
		doKata.free();
		return id;
	}

	/** A browser with its HTTP session; get/post run a page's butler as its JSP does. */
	static class Browser
	{
		/**
		 * The HTTP session's store for this browser; each request proxy returns the same session,
		 * so login state survives between calls.
		 */
		final Map<String, Object> attributes = new HashMap<>();
		final HttpSession session = proxy(HttpSession.class, (m, a) -> m.equals("getAttribute") ? attributes.get(a[0])
				: m.equals("setAttribute") ? attributes.put((String) a[0], a[1]) : null);
		/**
		 * Built once from a GET of Main.jsp; every butler made with this browser shares it.
		 */
		final ExtendedSessionData esd = new ExtendedSessionData(new JspSessionStd(request("GET", "Main.jsp", Map.of()), Global.getInstance()));
		/**
		 * Target of the last `sendRedirect`; `response()` resets it, so null after a call means no
		 * redirect happened.
		 */
		String redirect;
		/**
		 * Collects writer output across all responses and is never cleared, so later checks see
		 * earlier text too.
		 */
		final StringWriter written = new StringWriter();
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		HttpServletRequest request(String method, String page, Map<String, Object> params)
		{
			ServletContext context = proxy(ServletContext.class, (m, a) -> m.equals("getRealPath") ? webapp.toString() : null);
			// String values are answered as parameters and byte-array values as uploaded parts.
			// Any byte array also turns the content type to multipart, which is how the restore
			// servlet receives the zip.
			return proxy(HttpServletRequest.class, (m, a) -> switch (m) {
				case "getParameter" -> params.get(a[0]) instanceof String s ? s : null;
				case "getPart" -> params.get(a[0]) instanceof byte[] b ? proxy(Part.class, (pm, pa) -> pm.equals("getInputStream")
						? new ByteArrayInputStream(b) : pm.equals("getSubmittedFileName") ? "backup.zip" : null) : null;
				case "getContentType" -> params.values().stream().anyMatch(v -> v instanceof byte[]) ? "multipart/form-data; boundary=x" : null;
				case "getMethod" -> method;
				case "getSession" -> session;
				case "getServletContext" -> context;
				case "getCharacterEncoding" -> "UTF-8";
				case "getContextPath" -> "";
				// Both the request URI and the servlet path are "/" plus the page; the request URL
				// on localhost:8080 is what the start page's OPAC links are built from.
				case "getRequestURI", "getServletPath" -> "/" + page;
				case "getRequestURL" -> new StringBuffer("http://localhost:8080/" + page);
				case "getLocale" -> Locale.GERMANY;
				default -> null;
			});
		}

		HttpServletResponse response()
		{
			redirect = null;
			ServletOutputStream out = new ServletOutputStream() {
				public void write(int b) { bytes.write(b); }
				public boolean isReady() { return true; }
				public void setWriteListener(WriteListener listener) {}
			};
			// Redirect URLs pass through unchanged. Each `getWriter` call gets a new auto-flushing
			// writer onto the shared `written`, and `getOutputStream` writes binary output into
			// `bytes`.
			return proxy(HttpServletResponse.class, (m, a) -> switch (m) {
				case "encodeURL", "encodeRedirectURL" -> a[0];
				case "sendRedirect" -> redirect = (String) a[0];
				case "getWriter" -> new PrintWriter(written, true);
				case "getOutputStream" -> out;
				default -> null;
			});
		}

		/** Runs the page's handleRequest; true if the page is to be rendered. */
		boolean get(JspButler butler, String page, Object... params) throws Exception
		{
			return butler.handleRequest(request("GET", page, map(params)), response());
		}

		boolean post(JspButler butler, String page, Object... params) throws Exception
		{
			return butler.handleRequest(request("POST", page, map(params)), response());
		}
	}

	/**
	 * Unlike `BiFunction`, it lets answers throw checked exceptions.
	 */
	interface Handler { Object handle(String method, Object[] args) throws Exception; }

	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type, Handler handler)
	{
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
			Object result = handler.handle(m.getName(), a);
			Class<?> r = m.getReturnType();
			// A null answer for a primitive method would fail on unboxing, so a boolean method
			// gets false and any other primitive method gets the int 0.
			return result != null || !r.isPrimitive() || r == void.class ? result : r == boolean.class ? false : 0;
		});
	}

	/**
	 * Reads the arguments as key, value pairs; a later duplicate key overwrites an earlier one,
	 * which lets `searchForm`'s extra pairs replace its defaults.
	 */
	static Map<String, Object> map(Object... keysAndValues)
	{
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	/** The titles of the hit list, in its order. */
	static List<String> hits(OpacButler butler)
	{
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < butler.catalogQuery.size(); i++) {
			DoKata doKata = new DoKata();
			doKata.load(butler.catalogQuery.getHitAt(i).id);
			titles.add(doKata.getText("Titel"));
			doKata.free();
		}
		return titles;
	}

	static Map<String, String> detailRows(MainButler butler)
	{
		Map<String, String> rows = new HashMap<>();
		// `getResultDetailRow` acts as an iterator that returns null after the last row; a
		// repeated label keeps its last value.
		for (KeyValuePair kvp = butler.getResultDetailRow(); kvp != null; kvp = butler.getResultDetailRow())
			rows.put(kvp.getKey().toString(), kvp.getValue().toString());
		return rows;
	}

	/** The search form of Main.jsp as a browser sends it, with the global search text. */
	static Object[] searchForm(MainButler butler, String global, Object... more)
	{
		// Rebuilds the full form: an empty medium type, and each input field empty with its column
		// choice's currently selected item. The ".shown" marker tells the butler the new-only
		// checkbox was on the page, so its absence means unchecked. Pairs in `more` come last and
		// win in `map`, e.g. "medart" or the checkbox set to "1".
		List<Object> form = new ArrayList<>(List.of("global", global, "medart", ""));
		for (int i = 0; i < butler.inputFields.size(); i++)
			form.addAll(List.of(butler.inputFields.get(i).getName(), "", butler.colChoices.get(i).getName(), butler.colChoices.get(i).getSelectedItem()));
		form.addAll(List.of(butler.newOnly.getName() + ".shown", "1"));
		form.addAll(List.of(more));
		return form.toArray();
	}

	static int reservations(int leserNi, int katalogNi)
	{
		DoVormerkung doVormerkung = new DoVormerkung();
		// Counts one reader's reservations of one title, loading the rows through the data object
		// and stepping through them one by one.
		doVormerkung.select("*", "LeserNi = " + leserNi + " and KatalogNi = " + katalogNi, "VormerkDat");
		int count = 0;
		while (doVormerkung.nextRow())
			count++;
		doVormerkung.free();
		return count;
	}

	@Test
	void mainPageSearchesShowsDetailListsPrintsAndAReaderReserves() throws Exception
	{
		Browser b = new Browser();
		MainButler butler = new MainButler(b.esd);
		assertTrue(b.get(butler, "Main.jsp"));
		assertTrue(b.post(butler, "Main.jsp", searchForm(butler, "Wald")));
		assertEquals(List.of("Der Wald"), hits(butler));
		assertTrue(b.get(butler, "Main.jsp", "ix", "0"));
		// The detail text marks the searched word with <mark>.
		assertTrue(butler.getResultDetail().contains("<mark>Wald</mark>"));
		Map<String, String> rows = detailRows(butler);
		// O-M1, the only copy, is lent to Karl, so the status reads as lent and none is available.
		assertTrue(rows.get("Medien-Status").startsWith("verliehen bis"), rows.toString());
		assertTrue(rows.get("Exemplarzahl").contains("0 verf\u00fcgbar"), rows.toString());
		assertFalse(butler.isReserveButtonToShow(), "only a logged-in reader reserves");

		b.get(butler, "Main.jsp", "action", "catchwordlist");
		List<String> catchwords = new ArrayList<>();
		while (butler.hasMoreCatchword())
			catchwords.add(butler.nextCatchword());
		assertTrue(catchwords.toString().contains("Main.jsp?catchword=Wald\">Wald</a>"), catchwords.toString());

		b.get(butler, "Main.jsp", "action", "openfile", "KatalogNi", "" + wald, "file", "wald.txt");
		assertEquals("/temp/files/wald.txt", b.redirect);
		assertEquals("Ein Text zum Wald", Files.readString(webapp.resolve("temp/files/wald.txt")));
		b.get(butler, "Main.jsp", "action", "openfile", "KatalogNi", "" + wald, "file", "fehlt.txt");
		assertNull(b.redirect, "no stored file, no redirect");

		// "e" occurs in all three titles' data, which gives 3 hits.
		b.post(butler, "Main.jsp", searchForm(butler, "e"));
		assertEquals(3, butler.getResultAmount());
		// `selectChecks` runs parallel to the hit list, so the index of "Das Meer" in `hits`
		// selects its checkbox.
		String check = butler.selectChecks[hits(butler).indexOf("Das Meer")].getName();
		// Posted as Print.jsp with only that checkbox shown and ticked, so the print list holds
		// just that title.
		b.post(butler, "Print.jsp", "action", "printResult", check + ".shown", "1", check, "1");
		assertTrue(butler.nextRowForPrinting());
		assertEquals("Schulz, Bernd: Das Meer. ISBN 3-7657-2781-1", butler.getPrintListItem());
		assertFalse(butler.nextRowForPrinting(), "only the selected title is printed");

		b.get(butler, "Main.jsp", "action", "login");
		// The login action must come first; the following post carries the card number and
		// password.
		b.post(butler, "Main.jsp", butler.auswId.getName(), "O-1", butler.password.getName(), "geheim");
		assertEquals("Lang, Lea", butler.userName);
		b.post(butler, "Main.jsp", searchForm(butler, "Wald"));
		b.get(butler, "Main.jsp", "ix", "0");
		// Called as the page renders the detail before asking for the reserve button.
		butler.getResultDetail();
		assertTrue(butler.isReserveButtonToShow());
		b.get(butler, "Main.jsp", "action", "reserve", "ix", "0");
		assertEquals("Titel wurde vorgemerkt", butler.getMessageToShow());
		assertEquals(1, reservations(lea, wald));
		// A second reservation of the same title is refused, and the count stays 1.
		b.get(butler, "Main.jsp", "action", "reserve", "ix", "0");
		assertEquals("Der Titel ist f\u00fcr diesen Leser bereits vorgemerkt", butler.getMessageToShow());
		assertEquals(1, reservations(lea, wald));
	}

	@Test
	void searchConditionsOfTheMainPage() throws Exception
	{
		Browser b = new Browser();
		MainButler butler = new MainButler(b.esd);
		// Author and catchword arrive as plain GET parameters, as the links on the page send them.
		b.get(butler, "Main.jsp", "author", "Huber, Carl");
		assertEquals(List.of("Weltgeschichte"), hits(butler));
		b.get(butler, "Main.jsp", "catchword", "Meer");
		assertEquals(List.of("Das Meer"), hits(butler));
		Object[] fragment = searchForm(butler, "");
		// Index 5 is the value of the first input field: `searchForm` starts with global, its
		// text, medart and its value (0 to 3), then the first field's name (4).
		fragment[5] = "welt";
		b.post(butler, "Main.jsp", fragment);
		assertEquals(List.of("Weltgeschichte"), hits(butler));
		b.post(butler, "Main.jsp", searchForm(butler, "e", "medart", DoMedArt.StaticShortDescriptions[2]));
		assertEquals(List.of("Weltgeschichte"), hits(butler));
		// With the new-only box ticked, "Weltgeschichte" drops out, because its copy was bought
		// two years ago.
		b.post(butler, "Main.jsp", searchForm(butler, "e", butler.newOnly.getName(), "1"));
		assertEquals(List.of("Das Meer", "Der Wald"), hits(butler).stream().sorted().toList());
		// Several words must all match one title; no title has both, so the list is empty and the
		// not-found message is set.
		b.post(butler, "Main.jsp", searchForm(butler, "Meer Wald"));
		assertEquals(List.of(), hits(butler), "every word must be found");
		assertEquals("Keinen Titel zu Ihren Suchangaben gefunden", butler.message);
		b.post(butler, "Main.jsp", searchForm(butler, "e"));
		// The default order is by relevance; the sort action then reorders the same hits by title.
		assertEquals("Der Wald", hits(butler).get(2), "relevance: the title weighing least last");
		b.get(butler, "Main.jsp", "action", "sortalphabet");
		assertEquals(List.of("Das Meer", "Der Wald", "Weltgeschichte"), hits(butler));
		b.post(butler, "Main.jsp", searchForm(butler, ""));
		assertEquals("Bitte geben Sie einen Suchbegriff ein!", butler.message);
	}

	@Test
	void loginRules() throws Exception
	{
		Browser b = new Browser();
		b.esd.locale = Locale.GERMANY; // the OPAC's MainServlet makes it the program's locale
		MainButler butler = new MainButler(b.esd);
		b.get(butler, "Main.jsp", "action", "login");
		String id = butler.auswId.getName(), pw = butler.password.getName();
		b.post(butler, "Main.jsp", id, "", pw, "geheim");
		assertEquals("Die Ausweisnummer muss eingegeben werden.", butler.message);
		// An unknown card gets the same answer as a wrong password.
		b.post(butler, "Main.jsp", id, "O-404", pw, "geheim");
		assertEquals("Anmeldedaten nicht korrekt", butler.message, "an unknown card is answered too");
		b.post(butler, "Main.jsp", id, "O-1", pw, "falsch");
		assertEquals("Anmeldedaten nicht korrekt", butler.message);
		// Lea's birthday in the German date format dd.MM.yyyy is accepted as a password only once
		// the birthday setting is on.
		b.post(butler, "Main.jsp", id, "O-1", pw, "04.05.2010");
		assertEquals(ExtendedSessionData.PERSONALIZATION_NULL, b.esd.personalization, "no birthday as password by default");
		Parameter.getInstance().set(Parameter.OPAC_USER_PASSWORD_BIRTHDAY_ALLOWED, "true");
		b.post(butler, "Main.jsp", id, "O-1", pw, "04.05.2010");
		assertEquals(ExtendedSessionData.PERSONALIZATION_LOGGED_IN, b.esd.personalization);
		// Settings live in the shared test database, so each one is set back after use for the
		// other tests.
		Parameter.getInstance().set(Parameter.OPAC_USER_PASSWORD_BIRTHDAY_ALLOWED, "false");
		b.get(butler, "Main.jsp", "action", "logout");
		assertEquals(ExtendedSessionData.PERSONALIZATION_NULL, b.esd.personalization);
		b.get(butler, "Main.jsp", "action", "login");
		// Logging in with the mail address in place of a card number fails until
		// `OPAC_LOGIN_VIA_EMAIL` is set.
		b.post(butler, "Main.jsp", id, "lea@example.org", pw, "geheim");
		assertNull(butler.userName, "the mail address only where the setting allows it");
		Parameter.getInstance().set(Parameter.OPAC_LOGIN_VIA_EMAIL, true);
		b.post(butler, "Main.jsp", id, "lea@example.org", pw, "geheim");
		assertEquals("Lang, Lea", butler.userName);
		Parameter.getInstance().set(Parameter.OPAC_LOGIN_VIA_EMAIL, false);
	}

	@Test
	void mobilePagesSearchAndReserveBeforeTheLogin() throws Exception
	{
		Browser b = new Browser();
		SearchListDetailButler butler = new SearchListDetailButler(b.esd);
		b.post(butler, "simpleSearch.jsp", "global", "Meer");
		assertEquals(List.of("Das Meer"), hits(butler));
		// The "au:" prefix limits the search to authors, so it finds Meier's title and not the
		// reader Maier.
		b.post(butler, "simpleSearch.jsp", "global", "au:Meier");
		assertEquals(List.of("Der Wald"), hits(butler));
		assertTrue(b.get(butler, "detail.jsp", "ix", "0"));
		assertTrue(butler.getResultDetail().contains("Wald"));
		assertTrue(butler.getResultDetailRow().getValue().toString().contains("verliehen bis"));
		assertTrue(butler.isReserveButtonToShow());
		// Reserving before logging in does not render: the butler redirects to the login page,
		// naming detail.jsp as the page to continue with.
		assertFalse(b.get(butler, "detail.jsp", "action", "reserve", "ix", "0"));
		assertEquals("readerLogin.jsp?next=detail.jsp", b.redirect);

		MainButler login = new MainButler(b.esd); // readerLogin.jsp logs in through the MainButler
		b.get(login, "readerLogin.jsp", "action", "login");
		b.post(login, "readerLogin.jsp", login.auswId.getName(), "O-3", login.password.getName(), "mia");
		assertEquals(ExtendedSessionData.PERSONALIZATION_LOGGED_IN, b.esd.personalization);
		// Back on the detail page after logging in, the pending reservation is carried out for
		// Mia.
		assertTrue(b.get(butler, "detail.jsp"), "the page the login goes on to");
		assertEquals("Titel wurde vorgemerkt", butler.getMessageToShow());
		assertEquals(1, reservations(mia, wald));

		// Lists the titles whose copies count as new, which excludes "Weltgeschichte" as in the
		// main page's new-only search.
		b.get(butler, "simpleSearch.jsp", "action", "newmedia");
		assertEquals(List.of("Das Meer", "Der Wald"), hits(butler).stream().sorted().toList());
		b.get(butler, "simpleSearch.jsp", "action", "openfile", "KatalogNi", "" + wald, "file", "fehlt.txt");
		assertNull(b.redirect, "no stored file, no redirect");
	}

	@Test
	void accountPageListsLoansProlongsAndDeletesReservations() throws Exception
	{
		Browser b = new Browser();
		MainButler login = new MainButler(b.esd);
		b.get(login, "Main.jsp", "action", "login");
		b.post(login, "Main.jsp", login.auswId.getName(), "O-1", login.password.getName(), "geheim");
		// Adds a reservation for Lea so that the account page has a reservation row, whatever the
		// other tests left behind.
		b.esd.getLendTransaction().bookReservation(lea, welt, true);
		AccountButler butler = new AccountButler(b.esd);
		assertTrue(b.get(butler, "Account.jsp"));
		assertEquals("Lang, Lea (O-1)", butler.getUserName());
		// Lea's only loan is O-M2, "Das Meer", which can be prolonged.
		assertTrue(butler.nextRow());
		assertEquals("Das Meer.", butler.doKata.getRAKline1());
		assertTrue(butler.isProlongationToOffer());
		String loan = butler.getCheckBox().getName();
		assertFalse(butler.nextRow());
		List<String> reserved = new ArrayList<>();
		while (butler.nextRowRes())
			reserved.add(butler.doKata.getText("Titel"));
		assertTrue(reserved.contains("Weltgeschichte"), reserved.toString());

		// Ticks the loan's checkbox and presses the prolong button ("Verl"); the loan then counts
		// one prolongation, and its due date moves past the original 3 days.
		b.post(butler, "Account.jsp", loan + ".shown", "1", loan, "1", "Verl", "x");
		DoAusl doAusl = new DoAusl();
		DoMedien doMedien = new DoMedien();
		doMedien.loadByBarcode("O-M2");
		doAusl.load(doMedien.getIdentifyValueInt());
		assertEquals(1, doAusl.getInt("AnzVerl"));
		assertTrue(doAusl.getDate("Rueckgabe").toLocalDate().isAfter(LocalDate.now().plusDays(3)));
		doAusl.free();
		doMedien.free();

		// Lea may also hold a reservation of "Der Wald" from the main-page test, so both titles
		// are summed and a drop of exactly one is checked.
		int before = reservations(lea, wald) + reservations(lea, welt);
		List<String> boxes = new ArrayList<>();
		while (butler.nextRowRes())
			boxes.add(butler.getCheckBoxRes().getName());
		// Ticks the first reservation's checkbox and presses Delete.
		b.post(butler, "Account.jsp", boxes.get(0) + ".shown", "1", boxes.get(0), "1", "Delete", "x");
		assertEquals(before - 1, reservations(lea, wald) + reservations(lea, welt));
	}

	@Test
	void startPageReportsTheDatabase() throws Exception
	{
		Browser b = new Browser();
		CheckButler butler = new CheckButler(b.esd);
		assertTrue(b.get(butler, "Start.jsp"));
		assertEquals("Datenbank OK", butler.getDBInfo());
		assertFalse(butler.isToShowDBupdate());
		// Both URLs come from the fake request's URL, with each page name replacing Main.jsp.
		assertEquals("http://localhost:8080/Main.jsp", butler.getOpacURL());
		assertEquals("http://localhost:8080/simpleSearch.jsp", butler.getMobileOpacURL());
	}

	@Test
	void restoreLoadsABackupZip() throws Exception
	{
		// Set before the backup so that the zip holds "sync1"; the value in force when restoring
		// is "sync2".
		Parameter.getInstance().set(Parameter.OPAC_SYNCH_ID, "sync1");
		File zip = webapp.resolve("backup.zip").toFile();
		new BackupDB(GlobalInWuicStd.getInstanceStd()).backup(TableCreator.getAllDataObjects(), zip.getPath());
		// A reader added after the backup, so that the restore can be seen to remove it.
		int extra = TestDatabase.newReader("O-9", "Neu", "Nina");
		Parameter.getInstance().set(Parameter.OPAC_SYNCH_ID, "sync2");
		Browser b = new Browser();
		DbRestoreServlet servlet = new DbRestoreServlet();
		byte[] bytes = Files.readAllBytes(zip.toPath());
		// The zip goes in as an uploaded part under the butler's file name; the password "falsch"
		// does not match the current synch ID and is rejected before anything is restored.
		servlet.handlePostOrGetWhatever(new de.lorvatra.markup.GeneralizedRequest(b.request("POST", "DbRestoreServlet",
				map("password", "falsch", "charset", "Standard", DbRestoreButler.SAVE_FILE_NAME, bytes))), b.response());
		assertTrue(b.written.toString().contains("Passwort ung\u00fcltig"), b.written.toString());
		assertTrue(new DoLeser().load(extra));
		servlet.handlePostOrGetWhatever(new de.lorvatra.markup.GeneralizedRequest(b.request("POST", "DbRestoreServlet",
				map("password", "sync2", "charset", "Standard", DbRestoreButler.SAVE_FILE_NAME, bytes))), b.response());
		// `written` still holds the first answer, so this checks for the success text added by the
		// second call.
		assertTrue(b.written.toString().contains("Datenr\u00fccksicherung erfolgreich ausgef\u00fchrt."), b.written.toString());
		assertFalse(new DoLeser().load(extra), "the reader added after the backup is gone");
		assertTrue(new DoLeser().load(lea));
		// The restored settings replace the current ones, so the synch ID is "sync1" again.
		assertEquals("sync1", Parameter.getInstance().getValue(Parameter.OPAC_SYNCH_ID), "the restored settings count");
	}

	@Test
	void imageProviderServesTheCoverOfTheStandIn() throws Exception
	{
		// A local cover server on a free port; the system property points the image provider at
		// its base URL.
		CoverServer covers = new CoverServer(0);
		System.setProperty("lib.coverUrl", covers.getBaseUrl());
		try {
			Browser b = new Browser();
			ImageProvider servlet = new ImageProvider();
			servlet.handlePostOrGetWhatever(new de.lorvatra.markup.GeneralizedRequest(b.request("GET", "ImageProvider",
					map("isbn", "3-7657-2781-1"))), b.response());
			// The answer starts with the first four bytes of the PNG signature.
			assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(b.bytes.toByteArray(), 4));
			SearchListDetailButler butler = new SearchListDetailButler(b.esd);
			b.post(butler, "simpleSearch.jsp", "global", "Meer");
			assertTrue(butler.nextRow());
			// The hit list row for "Das Meer" reports a cover, taken from the same ISBN as above.
			assertTrue(butler.hasImage(), "the list shows the cover");
			// An ISBN never requested is not in the image cache.
			assertFalse(lib.common.ImageProviderWithCache.getInstance().exists("978-0-00-000000-X"));
		} finally {
			covers.stop();
		}
	}
}
