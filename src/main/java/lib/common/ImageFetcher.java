/*
 * Looks up a cover image for an ISBN or ISSN in a remote catalog, then either returns it as an AWT
 * Image or writes it to a file. Each lookup fills the URL template and reads the catalog reply
 * line by line until a line tagged "998 " gives the image address. That address is then downloaded
 * through getInputStream, which applies the configured proxy by changing JVM-wide system
 * properties. Failures are logged and end in a null result rather than an exception.
 */
package lib.common;

import de.lorvatra.io.Logger;
import de.lorvatra.util.StringFunctions;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Properties;

public class ImageFetcher {
	/**
	 * Request template: each lookup copies it and replaces the [ATTRKEY], [KEY] and [DATAFORMAT]
	 * placeholders, so the static value itself is never changed.
	 */
	private static String urlPatternForISBN = "http://z3950.de/zack/cgi/nph-z?d=abebooks&z=@attr+5%3D100+@attr+1%3D[ATTRKEY]+%2522[KEY]%2522&p=1&m=1&f=[DATAFORMAT]&e=F&c=latin1&t=1&r=1";

	/**
	 * Decodes the catalog reply text only; the image download is read as raw bytes.
	 */
	private Charset charset = Charset.forName("ISO-8859-1");



	public String importImage;

	public ImageFetcher() {
		importImage = Parameter.getInstance().getValue(Parameter.IMPORT_IMAGE);
	}

	/**
	 * Searches with attribute 7 and the "mab" record format, inserting the key verbatim into the
	 * template.
	 */
	public Image fetchISBN(String isbn) {
		String currentURL = urlPatternForISBN;
		currentURL = StringFunctions.replaceAll(currentURL, "[ATTRKEY]", "7");
		currentURL = StringFunctions.replaceAll(currentURL, "[KEY]", isbn);
		currentURL = StringFunctions.replaceAll(currentURL, "[DATAFORMAT]", "mab");
		return fetch(currentURL);
	}

	/**
	 * Same as fetchISBN but with attribute 8 and the "usmarc" record format.
	 */
	public Image fetchISSB(String ISSN) {
		String currentURL = urlPatternForISBN;
		currentURL = StringFunctions.replaceAll(currentURL, "[ATTRKEY]", "8");
		currentURL = StringFunctions.replaceAll(currentURL, "[KEY]", ISSN);
		currentURL = StringFunctions.replaceAll(currentURL, "[DATAFORMAT]", "usmarc");
		return fetch(currentURL);
	}

	/**
	 * Returns the image, or null when the reply is empty, starts with "Permission denied", has no
	 * "998 " line, or any IO step fails.
	 */
	private Image fetch(String currentURL) {
		BufferedReader reader = null;
		BufferedInputStream in = null;
		try {
			String imageUrl = null;
			reader = new BufferedReader(new InputStreamReader(getInputStream(currentURL), charset));
			if (reader == null) {
				Logger.getInstance().debug(getClass(), "Resource not available");
				return null;
			}
			reader.mark(10);
			String line = reader.readLine();
			// An empty first line or a permission refusal means no usable record; the first line
			// itself is never checked for the 998 tag.
			if (line == null || line.length() == 0 || line.startsWith("Permission denied")) {
				reader.reset();
				return null;
			}
			int counter = 0;
			while (++counter < 80) {
				line = reader.readLine();
				if (line == null) {
					break;
				}
				if (line.startsWith("998 ")) {
					// Everything after the four-character "998 " prefix is the image address, e.g.
					// "998 abc" gives "abc"; trailing spaces are kept.
					imageUrl = line.substring(4);
					break;
				}
			}
			if (imageUrl == null) {
				return null;
			}
			reader.close();
			reader = new BufferedReader(new InputStreamReader(getInputStream(currentURL), charset));
			if (reader == null) {
				Logger.getInstance().debug(getClass(), "Resource not available");
				return null;
			}

			in = new BufferedInputStream(getInputStream(imageUrl));

			ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
			int bytesRead;
			while ((bytesRead = in.read()) != -1) {
				byteArrayOut.write(bytesRead);
			}
			reader.close();
			byteArrayOut.close();

			// Toolkit images are loaded asynchronously, so bad bytes are not reported by an
			// exception here.
			return Toolkit.getDefaultToolkit().createImage(byteArrayOut.toByteArray());
		} catch (MalformedURLException mue) {
			Logger.getInstance().error(getClass(), mue);
		} catch (IOException ioe) {
			Logger.getInstance().error(getClass(), ioe);
		} finally {
			closeQuietly(in);
			closeQuietly(reader);
		}
		return null;
	}

	/**
	 * Same catalog lookup as fetchISBN, but the image is streamed to outFilePath plus an extension
	 * taken from the image address. Returns null when no address is found. Once the file path is
	 * built it is returned, even if the download then fails and only a log entry records that.
	 */
	public String fetchAndSave(String isbn, String outFilePath) {
		String completeFilePath = null;
		BufferedReader reader = null;
		BufferedInputStream in = null;
		FileOutputStream fos = null;
		try {
			String currentURL = urlPatternForISBN;
			currentURL = StringFunctions.replaceAll(currentURL, "[ATTRKEY]", "7");
			currentURL = StringFunctions.replaceAll(currentURL, "[KEY]", isbn);
			currentURL = StringFunctions.replaceAll(currentURL, "[DATAFORMAT]", "mab");
			String imageUrl = null;
			reader = new BufferedReader(new InputStreamReader(getInputStream(currentURL), charset));
			if (reader == null) {
				Logger.getInstance().debug(getClass(), "Resource not available");
				return null;
			}
			reader.mark(10);
			String line = reader.readLine();
			if (line == null || line.length() == 0 || line.startsWith("Permission denied")) {
				reader.reset();
				return null;
			}
			int counter = 0;
			while (++counter < 80) {
				line = reader.readLine();
				if (line == null) {
					break;
				}
				if (line.startsWith("998 ")) {
					imageUrl = line.substring(4);
					break;
				}
			}
			if (imageUrl == null) {
				return null;
			}

			// The extension is the text from the last dot, used only if it has no slash or
			// backslash: "a/b.png" gives ".png", while "x.y/z" has tail ".y/z" and falls back to
			// ".jpg".
			String fileExtension = ".jpg";
			int lastDotPos = imageUrl.lastIndexOf('.');
			if (lastDotPos != -1) {
				String urlExtension = imageUrl.substring(lastDotPos);
				if (urlExtension.indexOf('/') == -1 && urlExtension.indexOf('\\') == -1) {
					fileExtension = urlExtension;
				}
			}
			completeFilePath = outFilePath + fileExtension;

			reader.close();
			reader = new BufferedReader(new InputStreamReader(getInputStream(currentURL), charset));
			if (reader == null) {
				Logger.getInstance().debug(getClass(), "Resource not available");
				return null;
			}

			in = new BufferedInputStream(getInputStream(imageUrl));

			fos = new FileOutputStream(completeFilePath);

			int bytesRead;
			while ((bytesRead = in.read()) != -1) {
				fos.write(bytesRead);
			}
			reader.close();
			fos.close();

		} catch (MalformedURLException mue) {
			Logger.getInstance().error(getClass(), mue);
		} catch (IOException ioe) {
			Logger.getInstance().error(getClass(), ioe);
		} finally {
			closeQuietly(fos);
			closeQuietly(in);
			closeQuietly(reader);
		}
		return completeFilePath;
	}

	/**
	 * Opens a stream with a 30 second read timeout; the caller owns and must close it.
	 */
	private InputStream getInputStream(String urlString) throws MalformedURLException, IOException {
		URL url = null;
		if (Logger.getInstance().isDebugged(getClass())) {
			Logger.getInstance().info(getClass(), "trying " + urlString);
		} else {
			Logger.getInstance().debug(getClass(), urlString);
		}
		// These settings go into the JVM system properties and the default Authenticator, so they
		// stay in force for every later URL connection in the process, not only this one.
		if (Parameter.getInstance().isProxyPortToUse()) {
			String user = Parameter.getInstance().getProxyUser();
			String password = Parameter.getInstance().getProxyPassword();
			if (user.length() > 0) {
				Authenticator.setDefault(new SimpleAuthenticator(user, password));
				url = new URL(urlString);
				Properties systemProperties = System.getProperties();
				systemProperties.setProperty("proxySet", "true");
				systemProperties.setProperty("http.proxyHost", Parameter.getInstance().getProxyHost());
				systemProperties.setProperty("http.proxyPort", Integer.toString(Parameter.getInstance().getProxyPort()));
				systemProperties.setProperty("http.proxyUser", user);
				systemProperties.setProperty("http.proxyPassword", password);
			} else {
				url = new URL(urlString);
				Properties systemProperties = System.getProperties();
				systemProperties.setProperty("proxySet", "true");
				systemProperties.setProperty("http.proxyHost", Parameter.getInstance().getProxyHost());
				systemProperties.setProperty("http.proxyPort", Integer.toString(Parameter.getInstance().getProxyPort()));
			}
		} else {
			System.setProperty("proxySet", "false");
			url = new URL(urlString);
		}
		URLConnection urlConn = url.openConnection();
		// With a proxy but no user name, the header carries the bare "Basic " scheme and no
		// credentials.
		if (Parameter.getInstance().isProxyPortToUse() && Parameter.getInstance().getProxyUser().length() == 0) {
			urlConn.setRequestProperty("Proxy-Authorization", "Basic ");
		}
		int timeout = 30 * 1000;
		urlConn.setReadTimeout(timeout);
		urlConn.connect();
		return urlConn.getInputStream();
	}

	/**
	 * Lets finally blocks close streams that may still be null without a close failure replacing
	 * the first error.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ioe) {
				// nothing more to do
			}
		}
	}

}
