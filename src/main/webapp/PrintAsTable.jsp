<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/WEB-INF/jspf/session.jspf" %><%@ include file="/WEB-INF/jspf/mainButler.jspf" %><%
if (!butler.handleRequest(request, response))
	return;
%><!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>OPAC</title></head>
<body onload="window.print()">
<div><%= butler.getHeader() %></div>
<table id="print" border="1">
<tr><% for (String header : butler.getPrintColumnHeader()) { %><th><%= header %></th><% } %></tr>
<% while (butler.nextRowForPrinting()) { %><tr><% for (String value : butler.getPrintColumnValues()) { %><td><%= value %></td><% } %></tr>
<% } %></table>
<div><%= butler.getFooter() %></div>
</body></html>
