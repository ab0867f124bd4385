package de.lorvatra.markup;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet answering GET and POST alike (handlePostOrGetWhatever) with the request as a
 * GeneralizedRequest. When the servlet is started (at the latest with its first request) it is
 * told the folder of the web application on disk, ending with a separator.
 */
public abstract class MustServlet extends HttpServlet
{
	/** Prepares the servlet; realPath is the folder of the web application. */
	protected abstract void initWithFirstRequestInfos(String realPath);

	protected abstract void handlePostOrGetWhatever(GeneralizedRequest request, HttpServletResponse response)
			throws IOException, ServletException;

	@Override
	public void init() throws ServletException
	{
		initWithFirstRequestInfos(getRealPath());
	}

	/** The folder of the web application, ending with a separator; "" if it is not on disk. */
	protected String getRealPath()
	{
		String path = getServletContext().getRealPath("/");
		if (path == null)
			return "";
		return path.endsWith(File.separator) ? path : path + File.separator;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		handlePostOrGetWhatever(new GeneralizedRequest(request), response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		handlePostOrGetWhatever(new GeneralizedRequest(request), response);
	}
}
