package de.lorvatra.markup;

import de.lorvatra.io.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

/**
 * A request as the butlers and servlets read it: parameters come from the query string, a
 * normal form or a multipart form alike (texts as UTF-8 unless the request names a charset), and
 * an uploaded file is read as a stream.
 */
public class GeneralizedRequest
{
	private final HttpServletRequest request;

	public GeneralizedRequest(HttpServletRequest request)
	{
		this.request = request;
		if (request.getCharacterEncoding() == null) {
			try {
				request.setCharacterEncoding("UTF-8");
			} catch (UnsupportedEncodingException e) {
				Logger.getInstance().error(getClass(), e);
			}
		}
	}

	public HttpServletRequest getStandardRequest()
	{
		return request;
	}

	/** GET, POST, ... */
	public String getMethod()
	{
		return request.getMethod();
	}

	/** The value of the parameter, also of a text field of a multipart form; null if not sent. */
	public String getParameter(String name)
	{
		String value = request.getParameter(name);
		if (value == null) {
			Part part = getPart(name);
			if (part != null && part.getSubmittedFileName() == null) {
				try (InputStream in = part.getInputStream()) {
					String charset = request.getCharacterEncoding();
					value = new String(in.readAllBytes(), charset != null ? charset : StandardCharsets.UTF_8.name());
				} catch (IOException e) {
					Logger.getInstance().error(getClass(), e);
				}
			}
		}
		return value;
	}

	/** The content of the uploaded file of a multipart form field; null if there is none. */
	public InputStream getInputStream(String name)
	{
		Part part = getPart(name);
		if (part == null)
			return null;
		try {
			return part.getInputStream();
		} catch (IOException e) {
			Logger.getInstance().error(getClass(), e);
			return null;
		}
	}

	private Part getPart(String name)
	{
		String contentType = request.getContentType();
		if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data"))
			return null;
		try {
			return request.getPart(name);
		} catch (IOException | ServletException | IllegalStateException e) {
			Logger.getInstance().error(getClass(), e);
			return null;
		}
	}
}
