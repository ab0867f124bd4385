/*
 * Stand-in for the remote catalogue sources the library program asks (they cannot be reached from
 * here): an SRU server answering "searchRetrieve" by ISBN in MARC21-xml or Dublin Core (dc), the
 * MAB text gateway (its path /zack/cgi/nph-z, also when asked as an HTTP proxy for the gateway's
 * host) and the cover images the gateway's "998" lines point to. It holds three records.
 *
 * Start by hand:  java -cp <test-classes> catalogue.CatalogueServer [PORT]   (default 8089)
 * Settings that point the program at it: Parameter SruVorIsbn / SruNachIsb (SRU source 1, and
 * Sru2.. for further sources) and ProxyHost / ProxyPort (the gateway for ImageFetcher).
 */
package catalogue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public class CatalogueServer
{
	/** ISBN, author, title, subtitle, place, publisher, year, subject. */
	static final String[][] RECORDS = {
		{"978-3-16-148410-0", "Meier, Anna", "Der Wald", "Ein Sachbuch", "Berlin", "Waldverlag", "2019", "Wald"},
		{"3-7657-2781-1", "Schulz, Bernd", "Das Meer", "", "Hamburg", "Hafenverlag", "2004", "Meer"},
		{"978-3-598-21500-1", "Huber, Carl", "Weltgeschichte", "Antike", "M\u00fcnchen", "Geschichtsverlag", "2012", "Geschichte"}};

	private final HttpServer server;

	public CatalogueServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	public static void main(String[] args) throws IOException
	{
		CatalogueServer server = new CatalogueServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("catalogue stand-in on http://localhost:" + server.getPort() + "/sru and /zack/cgi/nph-z");
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
		if (path.startsWith("/cover/")) {
			reply(exchange, 200, "image/png", cover(path.substring(7)));
		} else if (path.equals("/sru")) {
			String[] record = find(parameter(query, "query"));
			String schema = parameter(query, "recordSchema");
			reply(exchange, 200, "text/xml; charset=UTF-8", sru(record, schema).getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/zack/cgi/nph-z")) {
			// the key stands between (encoded) quotes at the end of the z parameter
			String z = parameter(query, "z").replace("%22", "\"");
			String key = z.substring(z.indexOf('"') + 1, z.lastIndexOf('"') > z.indexOf('"') ? z.lastIndexOf('"') : z.length());
			reply(exchange, 200, "text/plain; charset=ISO-8859-1", mab(find(key)).getBytes(StandardCharsets.ISO_8859_1));
		} else {
			reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.US_ASCII));
		}
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String parameter(String rawQuery, String name)
	{
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(name)) {
				return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			}
		}
		return "";
	}

	/** The record whose ISBN has the digits of the key (e.g. "num=978-3-16-148410-0"); null if none. */
	static String[] find(String key)
	{
		String digits = key.replaceAll("[^0-9Xx]", "");
		for (String[] record : RECORDS) {
			if (record[0].replace("-", "").equalsIgnoreCase(digits)) {
				return record;
			}
		}
		return null;
	}

	private static String sru(String[] r, String schema)
	{
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<searchRetrieveResponse xmlns=\"http://www.loc.gov/zing/srw/\">\n<version>1.1</version>\n");
		xml.append("<numberOfRecords>").append(r == null ? 0 : 1).append("</numberOfRecords>\n");
		if (r != null) {
			xml.append("<records>\n<record>\n<recordSchema>").append(schema).append("</recordSchema>\n");
			xml.append("<recordPacking>xml</recordPacking>\n<recordData>\n");
			if ("dc".equals(schema)) {
				xml.append("<dc xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n");
				xml.append("<dc:title>").append(r[2]).append("</dc:title>\n");
				xml.append("<dc:creator>").append(r[1]).append("</dc:creator>\n");
				xml.append("<dc:publisher>").append(r[4]).append(" : ").append(r[5]).append("</dc:publisher>\n");
				xml.append("<dc:date>").append(r[6]).append("</dc:date>\n");
				xml.append("<dc:identifier xsi:type=\"tel:ISBN\">").append(r[0]).append("</dc:identifier>\n");
				xml.append("<dc:subject>").append(r[7]).append("</dc:subject>\n</dc>\n");
			} else {
				xml.append("<record xmlns=\"http://www.loc.gov/MARC21/slim\" type=\"Bibliographic\">\n");
				xml.append("<leader>00000nam a2200000 c 4500</leader>\n");
				xml.append("<controlfield tag=\"001\">SRU-").append(r[0].replace("-", "")).append("</controlfield>\n");
				field(xml, "020", "a", r[0] + " kart.");
				field(xml, "100", "a", r[1]);
				field(xml, "245", "a", r[2], "b", r[3]);
				field(xml, "264", "a", r[4], "b", r[5], "c", r[6]);
				field(xml, "650", "a", r[7]);
				xml.append("</record>\n");
			}
			xml.append("</recordData>\n<recordPosition>1</recordPosition>\n</record>\n</records>\n");
		}
		return xml.append("</searchRetrieveResponse>\n").toString();
	}

	private static void field(StringBuilder xml, String tag, String... codesAndValues)
	{
		xml.append("<datafield tag=\"").append(tag).append("\" ind1=\" \" ind2=\" \">\n");
		for (int i = 0; i < codesAndValues.length; i += 2) {
			if (codesAndValues[i + 1].length() > 0) {
				xml.append("  <subfield code=\"").append(codesAndValues[i]).append("\">").append(codesAndValues[i + 1]).append("</subfield>\n");
			}
		}
		xml.append("</datafield>\n");
	}

	/** The gateway's reply: a count line, then the MAB2 record with a 998 line naming the cover. */
	private String mab(String[] r)
	{
		if (r == null) {
			return "Treffer: 0\n";
		}
		return "Treffer: 1\n"
			+ "### 00000nM2.01200024      u\n"
			+ "001 ZK-" + r[0].replace("-", "") + "\n"
			+ "100 " + r[1] + "\n"
			+ "331 " + r[2] + "\n"
			+ (r[3].length() > 0 ? "335 " + r[3] + "\n" : "")
			+ "410 " + r[4] + "\n"
			+ "412 " + r[5] + "\n"
			+ "425 " + r[6] + "\n"
			+ "540 ISBN " + r[0] + " kart.\n"
			+ "710 " + r[7] + "\n"
			+ "998 http://localhost:" + getPort() + "/cover/" + r[0].replace("-", "") + ".png\n"
			+ "\n";
	}

	/** A small PNG cover with the ISBN's digits as colour. */
	private static byte[] cover(String name) throws IOException
	{
		BufferedImage image = new BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(name.hashCode() & 0xffffff));
		g.fillRect(0, 0, 60, 90);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}
}
