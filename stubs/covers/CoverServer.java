/*
 * Stand-in for the cover image service the OPAC's ImageProvider asks (lib.common.ImageProviderWithCache,
 * which cannot reach the real one from here): GET /api/v1/cover/<ISBN>/s answers a small PNG for an
 * ISBN of 10 or 13 characters (digits, a last X), 404 for anything else, as the service does for
 * unknown ISBNs.
 *
 * Start by hand:  java stubs/covers/CoverServer.java [PORT]   (default 8091)
 * Setting that points the program at it: the system property lib.coverUrl=http://localhost:PORT/api/v1/cover/
 */
package covers;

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

import javax.imageio.ImageIO;

public class CoverServer
{
	static final String PATH = "/api/v1/cover/";

	private final HttpServer server;

	public CoverServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	/** The value for the system property lib.coverUrl. */
	public String getBaseUrl()
	{
		return "http://localhost:" + getPort() + PATH;
	}

	public void stop()
	{
		server.stop(0);
	}

	public static void main(String[] args) throws IOException
	{
		CoverServer server = new CoverServer(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
		System.out.println("cover stand-in: -Dlib.coverUrl=" + server.getBaseUrl());
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String isbn = path.startsWith(PATH) && path.endsWith("/s") ? path.substring(PATH.length(), path.length() - 2) : "";
		byte[] body;
		int status;
		if (isbn.matches("[0-9]{9}[0-9Xx]|[0-9]{13}")) {
			status = 200;
			body = cover(isbn);
			exchange.getResponseHeaders().set("Content-Type", "image/png");
		} else {
			status = 404;
			body = "not found".getBytes("US-ASCII");
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** A small PNG with the ISBN's colour. */
	static byte[] cover(String isbn) throws IOException
	{
		BufferedImage image = new BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(isbn.hashCode() & 0xffffff));
		g.fillRect(0, 0, 60, 90);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}
}
