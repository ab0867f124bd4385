<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="lib.opac.CheckButler" %><%@ include file="/WEB-INF/jspf/session.jspf" %><%
CheckButler butler = (CheckButler) session.getAttribute("checkButler");
if (butler == null) {
	butler = new CheckButler(esd);
	session.setAttribute("checkButler", butler);
}
if (!butler.handleRequest(request, response))
	return;
%><!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>OPAC <%= butler.getVersion() %></title></head>
<body>
<h1>OPAC <%= butler.getVersion() %></h1>
<p><%= butler.getMessageToShow() %></p>
<p id="db"><%= butler.getDBInfo() %></p>
<% if (butler.isToShowDBupdate()) { %><p><a href="<%= butler.getDbUpdateURL() %>">Datenbank aktualisieren</a></p><% } %>
<% if (butler.isToShowLink()) { %>
<p><a href="<%= butler.getOpacURL() %>">OPAC</a> | <a href="<%= butler.getMobileOpacURL() %>">OPAC mobil</a> | <a href="<%= butler.getLogURL() %>">Log</a></p>
<% } %>
</body></html>
