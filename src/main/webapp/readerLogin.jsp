<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/WEB-INF/jspf/session.jspf" %><%@ include file="/WEB-INF/jspf/mainButler.jspf" %><%
// The reader logs in through the login of the OPAC's MainButler; afterwards the browser goes on to
// the page named by "next" (e.g. detail.jsp, where a reservation waits for the login).
String next = request.getParameter("next");
if (next == null || !next.matches("[A-Za-z]+\\.jsp"))
	next = "simpleSearch.jsp";
if (!"POST".equals(request.getMethod()) && request.getParameter("action") == null) {
	response.sendRedirect(butler.encode("readerLogin.jsp?action=login&next=" + next));
	return;
}
if (!butler.handleRequest(request, response))
	return;
if (esd.personalization == lib.opac.ExtendedSessionData.PERSONALIZATION_LOGGED_IN) {
	response.sendRedirect(butler.encode(next));
	return;
}
%><!DOCTYPE html>
<html><head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>OPAC Login</title></head>
<body>
<div><%= butler.getHeader() %></div>
<p class="message"><%= butler.getMessageToShow() %> <%= butler.message %></p>
<% if (butler.isToLogin) { %>
<form method="post" action="<%= butler.encode("readerLogin.jsp") %>">
<input type="hidden" name="next" value="<%= next %>">
<p><%= butler.getLoginUserLabel() %> <%= butler.auswId %></p>
<p>Passwort <%= butler.password %></p>
<p><input type="submit" value="Login"></p>
</form>
<% } %>
<p><a href="<%= butler.encode(next) %>"><%= butler.getTranslationByFramework("TEXT_CANCEL") %></a></p>
</body></html>
