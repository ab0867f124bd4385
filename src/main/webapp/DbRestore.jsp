<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="lib.opac.DbRestoreButler" %><%@ include file="/WEB-INF/jspf/session.jspf" %><%
DbRestoreButler butler = (DbRestoreButler) session.getAttribute("dbRestoreButler");
if (butler == null) {
	butler = new DbRestoreButler(esd);
	session.setAttribute("dbRestoreButler", butler);
}
if (!butler.handleRequest(request, response))
	return;
%><!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>OPAC Datenr&uuml;cksicherung</title></head>
<body>
<h1>Datenr&uuml;cksicherung</h1>
<p class="message"><%= butler.getMessageToShow() %></p>
<form method="post" enctype="multipart/form-data" action="<%= butler.encode("DbRestoreServlet") %>">
<p>Sicherung (zip) <%= butler.saveFile %></p>
<p>Zeichensatz <%= butler.charsetChoise %></p>
<p>Kennwort des Abgleichs <%= butler.password %></p>
<p><input type="submit" value="R&uuml;cksichern"></p>
</form>
</body></html>
