/*
 * Runs a single SIP2 self-check conversation over a TCP socket against the listener that `Main`
 * starts for `sip2` on a free port. The test first creates a login user `sip`, two readers (`S-R2`
 * with a PIN) and one title with copy `S-M1`. It then sends each request through `ask`, which
 * frames it with a carriage return and reads the answer up to the next one. The requests depend on
 * order: login, patron status, checkout, item information, renew and checkin share the one
 * connection and the loan state they build up.
 */
package lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.lorvatra.util.Crypt;
import de.lorvatra.util.DateString;
import lib.common.R;
import lib.data.DoLeser;
import lib.data.DoUser;
import lib.wui.Main;

/** J5: one self-check session through the listener that Main sip2 starts. */
class Sip2Test
{
	/**
	 * An 18-character timestamp in SIP2's fixed layout (date, four-character zone field filled
	 * with spaces, time), used for every date field of the requests.
	 */
	private static final String DATE = "20261218    120000";

	@BeforeAll
	static void open()
	{
		TestDatabase.open();
	}

	/**
	 * Set once by the connect loop of the test; `ask` writes to it and reads through `in`.
	 */
	private Socket socket;
	private Reader in;

	/**
	 * Sends one request and reads one response. SIP2 ends each message with a carriage return, so
	 * the loop collects characters until '\r'. An end of stream (-1) fails the assertion, with the
	 * request as its message, instead of looping forever.
	 */
	private String ask(String request) throws Exception
	{
		socket.getOutputStream().write((request + "\r").getBytes(StandardCharsets.UTF_8));
		StringBuilder response = new StringBuilder();
		for (int c; (c = in.read()) != '\r'; ) {
			assertNotEquals(-1, c, request);
			response.append((char) c);
		}
		return response.toString();
	}

	@Test
	void sessionWithLoginPatronStatusCheckoutItemInfoRenewAndCheckin() throws Exception
	{
		DoUser doUser = new DoUser();
		doUser.newRow();
		doUser.setText("BenutzerId", "sip");
		doUser.setText("BnPasswort", Crypt.encrypt("geheim"));
		doUser.setText("GruppenId", "1");
		doUser.insert();
		TestDatabase.newReader("S-R1", "Selbst", "Sina");
		DoLeser doLeser = new DoLeser();
		doLeser.load(TestDatabase.newReader("S-R2", "Sicher", "Sven"));
		doLeser.setText("LsPasswort", Crypt.encrypt("pin"));
		doLeser.save();
		doLeser.free();
		TestDatabase.newTitleWithCopies("Das doppelte Lottchen", "S-M1");

		int port;
		// Binds port 0 to learn a free port, then releases it so the listener thread can bind the
		// same number.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Thread server = new Thread(() -> {
			try {
				// `Main` gets an output stream that discards everything and an empty input, so
				// only the socket carries the conversation.
				new Main(new PrintStream(OutputStream.nullOutputStream()), new BufferedReader(new StringReader(""))).run(new String[] { "sip2", "" + port });
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// A daemon thread, so the listener, which keeps running after the test, does not keep the
		// JVM alive.
		server.setDaemon(true);
		server.start();
		// Retries while the listener is not yet accepting: up to about 100 attempts 100 ms apart,
		// so roughly 10 s, before the assertion fails.
		for (int i = 0; socket == null; i++) {
			try {
				socket = new Socket("localhost", port);
			} catch (java.net.ConnectException e) {
				assertTrue(i < 100, "the listener did not open the port");
				Thread.sleep(100);
			}
		}
		in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);

		// Login (93) with a wrong password is answered 94 with ok flag 0. The later successful
		// login answers 941.
		assertEquals("940", ask("9300CNsip|COfalsch|CPlib"));
		// Before any successful login a patron status request (23) gets a refusal text, not a 24
		// response.
		assertTrue(ask("23001" + DATE + "AO1|AAS-R1|AC|AD").startsWith("23 not allowed"));
		assertEquals("941", ask("9300CNsip|COgeheim|CPlib"));
		String status = ask("23001" + DATE + "AO1|AAS-R1|AC|AD");
		// Patron status response 24 for `S-R1`: the name is shown in AE, BL=Y marks a valid
		// patron, and CQ=Y is given for this reader, who has no password, even with an empty AD.
		assertTrue(status.startsWith("24") && status.contains("|AESelbst, Sina (AE)|BLY|CQY|"), status);
		// `S-R2` has a PIN, so an empty AD gives CQ=N, while the matching PIN on the next line
		// gives CQ=Y.
		assertTrue(ask("23001" + DATE + "AO1|AAS-R2|AC|AD").contains("|BLY|CQN|"));
		assertTrue(ask("23001" + DATE + "AO1|AAS-R2|AC|ADpin").contains("|BLY|CQY|"));

		String checkout = ask("11YN" + DATE + DATE + "AO1|AAS-R1|ABS-M1|AC");
		// Takes the expected due date from the database loan and formats it as the listener writes
		// it into AH, so the test does not compute the loan period itself.
		String due = new DateString(java.sql.Date.valueOf(CirculationTest.due("S-M1"))).getEditableDateString();
		// Checkout response 12 with ok flag 1, carrying the title in AJ and the due date in AH.
		assertTrue(checkout.startsWith("121") && checkout.contains("|AJDas doppelte Lottchen|AH" + due + "|"), checkout);
		String item = ask("17" + DATE + "AO1|ABS-M1|AC");
		assertTrue(item.startsWith("18") && item.contains("|AH" + due + "|AJDas doppelte Lottchen|"), item);
		// Renew (29) of the same loan is answered 30 with ok flag 1.
		assertTrue(ask("29NN" + DATE + DATE + "AO1|AAS-R1|ABS-M1|AC").startsWith("301"));

		String checkin = ask("09N" + DATE + DATE + "APx|AO1|ABS-M1|AC");
		// Checkin (09) answers 10 with ok flag 1 and names the borrower in AA; the loan row is
		// then gone, so the due date reads null.
		assertTrue(checkin.startsWith("101") && checkin.contains("|AAS-R1|"), checkin);
		assertNull(CirculationTest.due("S-M1"));

		String unknown = ask("11YN" + DATE + DATE + "AO1|AAS-R1|ABS-NONE|AC");
		// An unknown barcode gives ok flag 0, with the program's localized not-found text in the
		// AF screen message.
		assertTrue(unknown.startsWith("120") && unknown.contains("|AF" + R.getString("Medium_nicht_gefunden")), unknown);
		// Written in the same CR-terminated framing as the requests, with no answer read before
		// the socket closes.
		socket.getOutputStream().write("kill\r".getBytes(StandardCharsets.UTF_8));
		socket.close();
	}
}
