<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="lib.opac.AccountButler,lib.opac.ExtendedSessionData" %><%@ include file="/WEB-INF/jspf/session.jspf" %><%
AccountButler butler = (AccountButler) session.getAttribute("accountButler");
if (butler == null) {
	butler = new AccountButler(esd);
	session.setAttribute("accountButler", butler);
}
if (!butler.handleRequest(request, response))
	return;
%><!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>OPAC Leserkonto</title></head>
<body>
<div><%= butler.getHeader() %></div>
<% if (esd.personalization != ExtendedSessionData.PERSONALIZATION_LOGGED_IN) { %>
<p><a href="<%= butler.encode("readerLogin.jsp?next=Account.jsp") %>">Login</a></p>
<% } else { %>
<h2><%= butler.getUserName() %></h2>
<p class="message"><%= butler.getMessageToShow() %></p>
<form method="post" action="<%= butler.encode("Account.jsp") %>">
<h3>Ausleihen</h3>
<table id="loans">
<% while (butler.nextRow()) { %><tr><td><% if (butler.isProlongationToOffer()) { %><%= butler.getCheckBox() %><% } %></td><td><%= butler.doKata.getRAKline1() %></td><td><%= butler.doMedien.getText("MedienEtik") %></td><td><%= butler.getReturnDate() %></td><td><%= butler.doAusl.getInt("AnzVerl") %></td></tr>
<% } %></table>
<p><%= butler.prolButton %></p>
<h3>Vormerkungen</h3>
<table id="reservations">
<% while (butler.nextRowRes()) { %><tr><td><%= butler.getCheckBoxRes() %></td><td><%= butler.doKata.getRAKline1() %></td><td><%= butler.getReserveDate() %></td></tr>
<% } %></table>
<p><%= butler.delResButton %></p>
</form>
<p><a href="<%= butler.encode("Main.jsp") %>">OPAC</a> | <a href="<%= butler.encode("Main.jsp?action=logout") %>">Logout</a></p>
<% } %>
<div><%= butler.getFooter() %></div>
</body></html>
