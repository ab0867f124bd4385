<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="de.lorvatra.util.KeyValuePair" %><%@ include file="/WEB-INF/jspf/session.jspf" %><%@ include file="/WEB-INF/jspf/mobileButler.jspf" %><%
if (!butler.handleRequest(request, response))
	return;
String title = butler.getResultDetail();
if (title == null) { // no such hit: back to the search, which shows the butler's message
	response.sendRedirect(butler.encode("simpleSearch.jsp"));
	return;
}
%><!DOCTYPE html>
<html><head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>OPAC</title></head>
<body>
<div><%= butler.getHeader() %></div>
<p class="message"><%= butler.getMessageToShow() %> <%= butler.message %></p>
<h2><%= butler.getDetailHeader() %></h2>
<p><% if (butler.getDetailParamsPrevious().length() > 0) { %><a href="<%= butler.encode("detail.jsp?" + butler.getDetailParamsPrevious()) %>"><%= butler.getPrevButtonLabel() %></a><% } else { %><%= butler.getPrevButtonLabel() %><% } %>
<a href="<%= butler.encode("simpleSearch.jsp") %>">Liste</a>
<% if (butler.getDetailParamsNext().length() > 0) { %><a href="<%= butler.encode("detail.jsp?" + butler.getDetailParamsNext()) %>"><%= butler.getNextButtonLabel() %></a><% } else { %><%= butler.getNextButtonLabel() %><% } %></p>
<% String medart = butler.getDetailMedart(); %><h3><% if (medart.endsWith(".png")) { %><img src="images/<%= medart %>" alt=""> <% } %><%= title %></h3>
<% if (butler.hasImageDetail()) { %><p><img src="ImageProvider?isbn=<%= butler.catalogQuery.getHitAt(butler.getDetailIndex()).isbn %>" alt="Cover"></p><% } %>
<table id="detail">
<% for (KeyValuePair kvp = butler.getResultDetailRow(); kvp != null; kvp = butler.getResultDetailRow()) { if (String.valueOf(kvp.getValue()).length() > 0) { %><tr><th><%= kvp.getKey() %></th><td><%= kvp.getValue() %></td></tr>
<% } } %></table>
<% if (butler.isReserveButtonToShow()) { %><p><a href="<%= butler.encode("detail.jsp?action=reserve&ix=" + butler.getDetailIndex()) %>">Vormerken</a></p><% } %>
<div><%= butler.getFooter() %></div>
</body></html>
