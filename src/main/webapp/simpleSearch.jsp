<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/WEB-INF/jspf/session.jspf" %><%@ include file="/WEB-INF/jspf/mobileButler.jspf" %><%
if (!butler.handleRequest(request, response))
	return;
%><!DOCTYPE html>
<html><head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>OPAC</title></head>
<body>
<div><%= butler.getHeader() %></div>
<p class="message"><%= butler.getMessageToShow() %> <%= butler.message %></p>
<form method="post" action="<%= butler.encode("simpleSearch.jsp") %>">
<p><%= butler.globalSearch %> <input type="submit" value="Suchen"></p>
</form>
<% if (butler.getResultAmount() == 0 && butler.getStartImage().length() > 0) { %><p><img src="<%= butler.getStartImage() %>" alt=""></p><% } %>
<% if (butler.getResultAmount() > 0) { %>
<p><%= butler.getResultAmount() %> Treffer</p>
<table id="list">
<% while (butler.nextRow()) { %><tr><td><% if (butler.hasImage()) { %><img src="ImageProvider?isbn=<%= butler.catalogQuery.getCurrentHit().isbn %>" alt="" width="40"><% } %></td><td><a href="<%= butler.encode("detail.jsp?" + butler.getHtmlParams()) %>"><%= butler.catalogQuery.getCurrentHit().rowPresentation.getItems()[0] %></a></td></tr>
<% } %></table>
<% } %>
<div><%= butler.getFooter() %></div>
</body></html>
