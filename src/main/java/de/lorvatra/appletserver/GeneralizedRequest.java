package de.lorvatra.appletserver;

import javax.servlet.http.HttpServletRequest;

/**
 * A request to the server as its servlet reads it: parameters of the query string, a normal or
 * a multipart form alike (see the markup request it is).
 */
public class GeneralizedRequest extends de.lorvatra.markup.GeneralizedRequest
{
	public GeneralizedRequest(HttpServletRequest request)
	{
		super(request);
	}
}
