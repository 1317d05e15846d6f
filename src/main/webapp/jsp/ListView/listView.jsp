<%@ page contentType="text/html;charset=UTF-8" import="java.util.HashMap, java.util.Map, javax.swing.table.TableModel, org.apache.commons.lang3.StringEscapeUtils, com.adventnet.client.components.web.TransformerContext, com.adventnet.ds.query.Column, com.adventnet.ds.query.Criteria, com.adventnet.persistence.DataAccess, com.adventnet.persistence.DataObject, com.adventnet.servicedesk.common.listview.SDDefaultTransformer" %><%
	/* The rows of a list view (ListView.do): each cell as the view's transformer renders it (VALUE, in a link to LINK, with the class CSSCLASS). */
	String viewName = request.getParameter("viewName");
	TableModel model = (TableModel) request.getAttribute("viewModel");
	TransformerContext cell = (TransformerContext) request.getAttribute("transformerContext");
	SDDefaultTransformer transformer = (SDDefaultTransformer) request.getAttribute("transformer");
	String title = "/ListView.do " + viewName + (request.getAttribute("title") == null ? "" : " - " + request.getAttribute("title"));
	int columns = model == null ? 0 : model.getColumnCount();
	DataObject[] configurations = new DataObject[columns];
	for(int c = 0; c < columns; c++)
	{
		configurations[c] = DataAccess.get("ACColumnConfiguration", new Criteria(Column.getColumn("ACColumnConfiguration", "VIEWNAME"), viewName, 0)
				.and(new Criteria(Column.getColumn("ACColumnConfiguration", "COLUMNALIAS"), model.getColumnName(c), 0)));
	}
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title><%= StringEscapeUtils.escapeHtml4(title) %></title></head>
<body>
<h1><%= StringEscapeUtils.escapeHtml4(title) %></h1>
<table id="listView">
<tr><% for(int c = 0; c < columns; c++) { %><th><%= StringEscapeUtils.escapeHtml4(model.getColumnName(c)) %></th><% } %></tr>
<%
	for(int r = 0; model != null && r < model.getRowCount(); r++)
	{
		Map<String, Object> values = new HashMap<>();
		for(int c = 0; c < columns; c++)
		{
			values.putIfAbsent(model.getColumnName(c), model.getValueAt(r, c));
		}
%><tr><%
		for(int c = 0; c < columns; c++)
		{
			cell.setCell(r, values, model.getColumnName(c), configurations[c]);
			transformer.renderCell(cell);
			Map<String, Object> rendered = cell.getRenderedAttributes();
			Object cssClass = rendered.get("CSSCLASS");
			Object link = rendered.get("LINK");
%><td<%= cssClass == null ? "" : " class=\"" + StringEscapeUtils.escapeHtml4(cssClass.toString()) + "\"" %>><%= link == null ? "" : "<a href=\"" + StringEscapeUtils.escapeHtml4(link.toString()) + "\">" %><%= rendered.get("VALUE") %><%= link == null ? "" : "</a>" %></td><%
		}
%></tr>
<%
	}
%></table>
</body>
</html>
