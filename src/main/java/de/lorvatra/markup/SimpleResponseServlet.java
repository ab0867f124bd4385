package de.lorvatra.markup;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet answering with a simple HTML page (UTF-8) that it writes between writeHTMLHeader
 * and writeHTMLFooter.
 */
public abstract class SimpleResponseServlet extends MustServlet
{
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		response.setContentType("text/html; charset=UTF-8");
		super.service(request, response);
	}

	/**
	 * Starts the page: the title of the window names the application and the heading, the body
	 * gets the style class.
	 */
	protected void writeHTMLHeader(PrintWriter out, String heading, String applicationName, String styleClass)
	{
		out.append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n<title>")
				.append(FormElement.escapeHtml(applicationName)).append(" - ").append(FormElement.escapeHtml(heading))
				.append("</title>\n</head>\n<body class=\"").append(FormElement.escapeHtml(styleClass)).append("\">\n<h1>")
				.append(FormElement.escapeHtml(heading)).append("</h1>\n");
	}

	protected void writeHTMLFooter(PrintWriter out)
	{
		out.append("</body>\n</html>\n");
		out.flush();
	}
}
