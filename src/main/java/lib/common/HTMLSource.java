package lib.common;

import de.lorvatra.util.KeyValuePairAlpha;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.Vector;

/**
 * Talks to a web server over HTTP: it posts parameters as multipart form data and reads the
 * answer as text (UTF-8). The answer of a post is read with getURLReader on the same URL.
 */
public class HTMLSource {

	private static final String LINE_END = "\r\n";
	private static final int TIMEOUT_MILLIS = 30000;

	private String boundary = createBoundary();

	private URLConnection lastConnection;

	/** Opens a connection to the URL; it is not connected yet. */
	public URLConnection getURLConnection(String url) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		connection.setUseCaches(false);
		lastConnection = connection;
		return connection;
	}

	/** Uses a new boundary between the parts of the next post. */
	public void createNewBoundary() {
		boundary = createBoundary();
	}

	/** Makes the connection a multipart post; userAgent names the client to the server. */
	public void beginPost(HttpURLConnection connection, String userAgent) throws IOException {
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setRequestProperty("User-Agent", userAgent);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
	}

	/** Writes each parameter as a form field part, its value in UTF-8. */
	public void postParams(DataOutputStream out, Vector<KeyValuePairAlpha> params) throws IOException {
		for (KeyValuePairAlpha param : params) {
			String value = param.getValue() == null ? "" : param.getValue();
			out.write(("--" + boundary + LINE_END
					+ "Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + LINE_END
					+ "Content-Type: text/plain; charset=UTF-8" + LINE_END
					+ LINE_END
					+ value + LINE_END).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Writes the closing boundary and closes the stream, which sends the post. */
	public void endOfPost(DataOutputStream out) throws IOException {
		out.write(("--" + boundary + "--" + LINE_END).getBytes(StandardCharsets.UTF_8));
		out.flush();
		out.close();
	}

	/**
	 * Reader on the answer for the URL: of the connection last opened by getURLConnection if it
	 * is for this URL (so the answer of a post), else of a new GET request.
	 */
	public BufferedReader getURLReader(String url) throws IOException {
		URLConnection connection = lastConnection;
		if (connection == null || !connection.getURL().toString().equals(url)) {
			connection = getURLConnection(url);
		}
		lastConnection = null;
		return new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
	}

	private static String createBoundary() {
		return "----------" + UUID.randomUUID().toString().replace("-", "");
	}
}
