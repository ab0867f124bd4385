<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/WEB-INF/jspf/session.jspf" %><%@ include file="/WEB-INF/jspf/mainButler.jspf" %><%
if (!butler.handleRequest(request, response))
	return;
%><!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>OPAC</title></head>
<body onload="window.print()">
<div><%= butler.getHeader() %></div>
<ol id="print">
<% while (butler.nextRowForPrinting()) { %><li><%= butler.getPrintListItem() %></li>
<% } %></ol>
<div><%= butler.getFooter() %></div>
</body></html>
