<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/WEB-INF/jspf/session.jspf" %><%@ include file="/WEB-INF/jspf/mobileButler.jspf" %><%
if (!butler.handleRequest(request, response))
	return;
%><!DOCTYPE html>
<html><head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>OPAC</title></head>
<body>
<div><%= butler.getHeader() %></div>
<p class="message"><%= butler.getMessageToShow() %></p>
<ul id="menu">
<li><a href="<%= butler.encode("simpleSearch.jsp?action=reset") %>">Suche</a></li>
<% if (butler.isNewMediaToPresent()) { %><li><a href="<%= butler.encode("simpleSearch.jsp?action=newmedia") %>">Neu</a></li><% } %>
<% if (esd.personalization == lib.opac.ExtendedSessionData.PERSONALIZATION_LOGGED_IN) { %>
<li><a href="<%= butler.encode("Account.jsp") %>">Leserkonto</a></li>
<li><a href="<%= butler.encode("menu.jsp?action=logout") %>">Logout</a></li>
<% } else { %>
<li><a href="<%= butler.encode("readerLogin.jsp?next=simpleSearch.jsp") %>">Login</a></li>
<% } %>
<li><a href="<%= butler.encode("Main.jsp") %>">OPAC</a></li>
</ul>
<div><%= butler.getFooter() %></div>
</body></html>
