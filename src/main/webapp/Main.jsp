<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="lib.opac.MainButler,de.lorvatra.util.KeyValuePair" %><%@ include file="/WEB-INF/jspf/session.jspf" %><%@ include file="/WEB-INF/jspf/mainButler.jspf" %><%
if (!butler.handleRequest(request, response))
	return;
boolean detail = request.getParameter("ix") != null && butler.getResultAmount() > 0;
%><!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>OPAC</title></head>
<body>
<div><%= butler.getHeader() %></div>
<p class="message"><%= butler.getMessageToShow() %> <%= butler.message %></p>
<p><% if (butler.userName != null) { %><%= butler.userName %> | <a href="<%= butler.encode("Account.jsp") %>">Leserkonto</a> | <a href="<%= butler.encode("Main.jsp?action=logout") %>">Logout</a><% } else { %><a href="<%= butler.encode("Main.jsp?action=login") %>">Login</a><% } %></p>
<% if (butler.isToLogin) { %>
<form method="post" action="<%= butler.encode("Main.jsp") %>">
<p><%= butler.getLoginUserLabel() %> <%= butler.auswId %></p>
<p>Passwort <%= butler.password %></p>
<p><input type="submit" value="Login"> <a href="<%= butler.encode("Main.jsp?action=cancel") %>"><%= butler.getTranslationByFramework("TEXT_CANCEL") %></a></p>
</form>
<% } %>
<form method="post" action="<%= butler.encode("Main.jsp") %>">
<p><%= butler.globalSearch %> <%= butler.medartChoice %> <input type="submit" value="Suchen"></p>
<% for (int i = 0; i < butler.colChoices.size(); i++) { %><p><%= butler.colChoices.get(i) %> <%= butler.inputFields.get(i) %></p>
<% } %>
<p><%= butler.newOnly %> <%= butler.sortSelection %> <%= butler.tableListing %> <%= butler.inquiryHistory %></p>
</form>
<p><a href="<%= butler.encode("Main.jsp?action=reset") %>">Reset</a> | <a href="<%= butler.encode("Main.jsp?action=catchwordlist") %>"><%= butler.getTranslation("Schlagworte") %></a> | <a href="<%= butler.encode("Main.jsp?action=interestgrouplist") %>"><%= butler.getTranslation("Interessenskreise") %></a></p>
<% if (butler.listVariant == MainButler.LIST_IS_CATCHWORD_LIST) { %>
<ul><% while (butler.hasMoreCatchword()) { %><li><%= butler.nextCatchword() %></li><% } %></ul>
<% } else if (butler.listVariant == MainButler.LIST_IS_INTEREST_GROUP_LIST) { %>
<ul><% while (butler.hasMoreInteresgroup()) { %><li><%= butler.nextInteresgroup() %></li><% } %></ul>
<% } else if (detail) { String title = butler.getResultDetail(); %>
<h2><%= butler.getDetailHeader() %></h2>
<p><% if (butler.getDetailParamsPrevious().length() > 0) { %><a href="<%= butler.encode("Main.jsp?" + butler.getDetailParamsPrevious()) %>">&larr;</a><% } %>
<a href="<%= butler.encode("Main.jsp") %>">Liste</a>
<% if (butler.getDetailParamsNext().length() > 0) { %><a href="<%= butler.encode("Main.jsp?" + butler.getDetailParamsNext()) %>">&rarr;</a><% } %></p>
<% String medart = butler.getDetailMedart(); %><h3><% if (medart.endsWith(".png")) { %><img src="images/<%= medart %>" alt=""> <% } %><%= title %></h3>
<table id="detail">
<% for (KeyValuePair kvp = butler.getResultDetailRow(); kvp != null; kvp = butler.getResultDetailRow()) { if (String.valueOf(kvp.getValue()).length() > 0) { %><tr><th><%= kvp.getKey() %></th><td><%= kvp.getValue() %></td></tr>
<% } } %></table>
<% if (butler.isReserveButtonToShow()) { %><p><a href="<%= butler.encode("Main.jsp?action=reserve&ix=" + butler.getDetailIndex()) %>">Vormerken</a></p><% } %>
<% } else if (butler.getResultAmount() > 0) { %>
<form method="post" action="<%= butler.getPrintLink() %>">
<p><%= butler.getResultAmount() %> Treffer <input type="submit" value="Drucken"></p>
<table id="list">
<% while (butler.nextRow()) { %><tr><td><%= butler.getCheckBox() %></td><td><%= butler.getMedart() %></td><td><a href="<%= butler.encode("Main.jsp?" + butler.getHtmlParams()) %>"><%= butler.catalogQuery.getCurrentHit().rowPresentation.getItems()[0] %></a></td></tr>
<% } %></table>
</form>
<% } %>
<div><%= butler.getFooter() %></div>
</body></html>
