package lib.opac;

import de.lorvatra.markup.GeneralizedRequest;
import de.lorvatra.markup.MustServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import lib.common.ImageProviderWithCache;

/**
 * Streams a cover image for the isbn parameter from the shared ImageProviderWithCache.
 */
public class ImageProvider extends MustServlet {

	
	@Override
	protected void initWithFirstRequestInfos(String realPath) {
	}

	
	@Override
	protected void handlePostOrGetWhatever(GeneralizedRequest request, HttpServletResponse response) throws IOException,
	ServletException {
		String isbnOrIssn = request.getParameter("isbn");
		// A missing value, one shorter than 10 characters or one containing a space gets an empty
		// response.
		if (isbnOrIssn == null  ||  isbnOrIssn.length() < 10  ||  isbnOrIssn.indexOf(' ') != -1)
			return;
		ImageProviderWithCache.getInstance().streamImage(isbnOrIssn, response.getOutputStream());	
	}

}
