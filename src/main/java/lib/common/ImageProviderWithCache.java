/*
 * Answers whether a cover image exists for an ISBN and streams it, with one shared instance from
 * getInstance. exists downloads the image and records the outcome in a 20-slot ring cache keyed by
 * the ISBN without dashes. It keeps the bytes only for images under 32 KB. streamImage writes the
 * cached bytes, or downloads again when nothing is cached or the image was too big. Both methods
 * lock the instance, so downloads run one at a time. A separate counter caps callers of exists at
 * three, and after a failure new loads are refused for a waiting period.
 */
package lib.common;

import de.lorvatra.io.Logger;
import de.lorvatra.util.StringFunctions;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

public class ImageProviderWithCache {
	/**
	 * Outcome codes kept in ByteCache.availability; exists reports every code except NOT_EXISTING
	 * and UNHANDLED_ERROR as present.
	 */
	public static final int AVAILABILITY_UNKNOWN = 0;


	public static final int AVAILABILITY_EXISTS_AND_CACHED = 1;

	public static final int AVAILABILITY_EXISTS_BUT_TO_BIG_TO_CACHE = 2;

	public static final int AVAILABILITY_NOT_EXISTING = 3;

	public static final int AVAILABILITY_UNHANDLED_ERROR = 4;

	/**
	 * The holder class is initialized on the first getInstance call, so the shared instance is
	 * created lazily and once; the public constructor still allows separate instances with their
	 * own caches.
	 */
	private static class InstanceHolder {
		private static ImageProviderWithCache INSTANCE = new ImageProviderWithCache();
	}

	public static final ImageProviderWithCache getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * One cache entry; bytes is non-null only for AVAILABILITY_EXISTS_AND_CACHED.
	 */
	class ByteCache {
		String key;
		byte[] bytes;
		int availability;

		public ByteCache(String key, byte[] bytes, int availablity) {
			this.key = key;
			this.bytes = bytes;
			this.availability = availablity;
		}
	}

	private int cacheSize = 20;
	/**
	 * Slot written last; starting at -1 puts the first insert in slot 0. Slots are overwritten in
	 * insertion order, and a cache hit does not move an entry.
	 */
	private int cachePointer = -1;
	private ByteCache[] byteCaches = new ByteCache[cacheSize];


	/**
	 * Used as both connect and read timeout of each cover request.
	 */
	private int timeoutMillies = 2000;

	private int waitMilliesAfterTimeout = 60000;

	/**
	 * Time of the last failed request in millis, 0 until one occurs; while it is younger than
	 * waitMilliesAfterTimeout, exists refuses uncached loads.
	 */
	private long lastTimeoutExceptionTime;
	/**
	 * Counts exists calls in progress, including those waiting for the instance lock; counterLock
	 * keeps counting from waiting behind a running download.
	 */
	private int currentNrbrOfRequests;
	private final Object counterLock = new Object();

	public ImageProviderWithCache() {
		Logger.getInstance().debug(getClass(), "constructing");
	}

	/**
	 * Converts seconds to millis; values above 2147483 seconds overflow int.
	 */
	public void set(int timeoutSeconds, int waitSecondsAfterTimeout) {
		timeoutMillies = timeoutSeconds * 1000;
		waitMilliesAfterTimeout = waitSecondsAfterTimeout * 1000;
	}



	public boolean exists(String isbn) {
		int maxNbrOfRequests = 3;
		int nbrOfRequests;
		// The count rises before waiting for the instance lock: with one load running and two
		// callers waiting, a fourth caller gets 4, exceeds 3 and returns false at once.
		synchronized (counterLock) {
			nbrOfRequests = ++currentNrbrOfRequests;
		}
		if (nbrOfRequests > maxNbrOfRequests) {
			Logger.getInstance().debug(getClass(), "too many simultaneous image requests (" + nbrOfRequests + ") - skipping");
			decrementRequests();
			return false;
		}
		Logger.getInstance().debug(getClass(), "checking image existance for ISBN " + isbn);
		long begin = System.currentTimeMillis();
		synchronized (this) {
			isbn = StringFunctions.replaceAll(isbn, "-", "");
			ByteCache byteCache = getByteCacheFromCache(isbn);
			if (byteCache == null) {
				// The backoff blocks only uncached ISBNs, and the refusal is not cached.
				if (lastTimeoutExceptionTime != 0 && System.currentTimeMillis() - lastTimeoutExceptionTime < waitMilliesAfterTimeout) {
					Logger.getInstance().debug(
							getClass(),
							"we do not try to load, because last timeout was not long ago ("
									+ (System.currentTimeMillis() - lastTimeoutExceptionTime) + ")");
					decrementRequests();
					return false;
				}
				// Every outcome, errors included, is cached, so an unhandled error keeps exists
				// false for this ISBN until its slot is reused 20 inserts later.
				byteCache = getByteCache(isbn);
				cachePointer++;
				if (cachePointer >= byteCaches.length) {
					cachePointer = 0;
				}
				if (byteCaches[cachePointer] != null) {
					Logger.getInstance().debug(getClass(), "removing " + byteCaches[cachePointer].key + " from cache");
				}
				byteCaches[cachePointer] = byteCache;
			}
			Logger.getInstance().debug(getClass(), "ending checking image existance for ISBN " + isbn);
			boolean result = byteCache.availability != AVAILABILITY_NOT_EXISTING && byteCache.availability != AVAILABILITY_UNHANDLED_ERROR;
			Logger.getInstance().debug(getClass(),
					(result ? "existing" : "not existing") + " (" + (System.currentTimeMillis() - begin) + " millies)");
			decrementRequests();
			return result;
		}
	}

	/**
	 * Writes cached bytes when present, only a warning when the cached outcome is not existing or
	 * an error, and otherwise a fresh download in 1 KB chunks. Only the cached write can throw
	 * IOException; download failures are logged instead.
	 */
	public void streamImage(String isbn, OutputStream outputStream) throws IOException {
		synchronized (this) {
			Logger.getInstance().debug(getClass(), "streaming image existance for ISBN " + isbn);
			long begin = System.currentTimeMillis();
			isbn = StringFunctions.replaceAll(isbn, "-", "");
			ByteCache byteCache = getByteCacheFromCache(isbn);
			if (byteCache != null && byteCache.availability == AVAILABILITY_EXISTS_AND_CACHED) {
				Logger.getInstance().debug(getClass(), "writing cached bytes: " + byteCache.bytes.length);
				outputStream.write(byteCache.bytes, 0, byteCache.bytes.length);
			} else if (byteCache != null && byteCache.availability != AVAILABILITY_EXISTS_BUT_TO_BIG_TO_CACHE) {
				Logger.getInstance().warn(getClass(), "don't call me that way!");
			} else {
				Logger.getInstance().debug(getClass(), "writing from URL for " + isbn);
				URLConnection urlConn = null;
				try {
					urlConn = getURLConnection(isbn);
					byte[] buffer = new byte[1024];
					int lenRead;
					while ((lenRead = urlConn.getInputStream().read(buffer)) > 0) {
						outputStream.write(buffer, 0, lenRead);
					}
				} catch (NullPointerException e) {
					Logger.getInstance().error(getClass(), e);
				} catch (SocketTimeoutException e) {
					lastTimeoutExceptionTime = System.currentTimeMillis();
					Logger.getInstance().debug(getClass(), "SocketTimeoutException, no image for ISBN " + isbn + ": " + e.getMessage());
				} catch (Exception e) {
					lastTimeoutExceptionTime = System.currentTimeMillis();
					Logger.getInstance().debug(getClass(), "Exception, no image for ISBN " + isbn + ": " + e.getMessage());
				} catch (NoClassDefFoundError e) {
					Logger.getInstance().debug(getClass(), "NoClassDefFoundError, no image for ISBN " + isbn + ": " + e.getMessage());
				} finally {
					if (urlConn != null) {
						try {
							Logger.getInstance().debug(getClass(), "closing URLConnection");
							urlConn.getInputStream().close();
						} catch (IOException e) {
							Logger.getInstance().debug(getClass(), e.getMessage());
						}
					}
				}
			}
			Logger.getInstance().debug(getClass(), "streaming took " + (System.currentTimeMillis() - begin) + " millies)");
		}
	}

	private void decrementRequests() {
		synchronized (counterLock) {
			currentNrbrOfRequests--;
		}
	}

	private ByteCache getByteCacheFromCache(String isbn) {
		for (ByteCache byteCache : byteCaches) {
			if (byteCache != null && isbn.equals(byteCache.key)) {
				return byteCache;
			}

		}
		return null;
	}

	/**
	 * Downloads the whole image into a 32 KB array and copies it to an exact-length array when it
	 * fits.
	 */
	private ByteCache getByteCache(String isbn) {
		int maxByteLength = 32 * 1024;
		boolean fits = true;
		int pointer = 0;
		byte[] allBytes = new byte[maxByteLength];
		int lenRead = 0;
		URLConnection urlConn = null;
		try {
			Logger.getInstance().debug(getClass(), "loading from URL for " + isbn);
			urlConn = getURLConnection(isbn);
			byte[] buffer = new byte[1024];
			while ((lenRead = urlConn.getInputStream().read(buffer)) > 0) {
				// Strict less-than keeps at most 32767 bytes: after 31 full 1024-byte reads
				// pointer is 31744, and a 32nd gives 32768, which fails, so an exactly 32 KB image
				// counts as too big.
				if (pointer + lenRead < allBytes.length) {
					for (int i = 0; i < lenRead; i++) {
						allBytes[pointer + i] = buffer[i];
					}
					pointer += lenRead;
				} else {
					fits = false;
				}
			}
			urlConn.getInputStream().close();
			if (fits) {
				byte[] bytes = new byte[pointer];
				for (int j = 0; j < bytes.length; j++) {
					bytes[j] = allBytes[j];
				}
				Logger.getInstance().debug(getClass(), "successfully cached image bytes for " + isbn);
				return new ByteCache(isbn, bytes, AVAILABILITY_EXISTS_AND_CACHED);
			} else {
				Logger.getInstance().debug(getClass(), isbn + " is now known as to big to buffer: " + (pointer + lenRead));
				return new ByteCache(isbn, null, AVAILABILITY_EXISTS_BUT_TO_BIG_TO_CACHE);
			}
		} catch (NullPointerException e) {
			Logger.getInstance().error(getClass(), e);
			return new ByteCache(isbn, null, AVAILABILITY_UNHANDLED_ERROR);
		} catch (Exception e) {
			// A 403 reply or FileNotFoundException, which HttpURLConnection raises for a 404,
			// means no cover and does not start the backoff; any other exception does.
			if ((e.getMessage() != null && e.getMessage().startsWith("Server returned HTTP response code: 403")) || e instanceof FileNotFoundException) {
				Logger.getInstance().debug(getClass(), "Exception gBC, no image for ISBN " + isbn + ": " + e.getMessage());
				return new ByteCache(isbn, null, AVAILABILITY_NOT_EXISTING);
			} else {
				lastTimeoutExceptionTime = System.currentTimeMillis();
				Logger.getInstance().debug(getClass(), "Unhandled error gBC " + e.getMessage());
				return new ByteCache(isbn, null, AVAILABILITY_UNHANDLED_ERROR);
			}
		} finally {
			if (urlConn != null) {
				try {
					urlConn.getInputStream().close();
				} catch (IOException e) {
					Logger.getInstance().debug(getClass(), e.getMessage());
				}
			}
		}
	}

	/**
	 * Builds the request from the lib.coverUrl base, the ISBN and a fixed path and query. The
	 * connection is returned unconnected, and the first getInputStream call opens it.
	 */
	private URLConnection getURLConnection(String isbn) throws MalformedURLException, IOException {
		// the cover service's address can be set by the system property lib.coverUrl
		String coverUrl = System.getProperty("lib.coverUrl", "https://api.vlb.de/api/v1/cover/");
		URL url = new URL(coverUrl + isbn + "/s?access_token=YOUR_ACCESS_TOKEN");
		Logger.getInstance().debug(getClass(), "connecting " + coverUrl + isbn + "...");
		URLConnection urlConn = url.openConnection();
		Logger.getInstance().debug(getClass(), "setting timeout value = " + timeoutMillies);
		urlConn.setConnectTimeout(timeoutMillies);
		urlConn.setReadTimeout(timeoutMillies);
		return urlConn;
	}

}
