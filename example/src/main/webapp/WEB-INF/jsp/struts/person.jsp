<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="java.util.Iterator, org.apache.struts.Globals, org.apache.struts.action.ActionMessage, org.apache.struts.action.ActionMessages, org.apache.struts.util.MessageResources" %>
<html>
<head><title>Person</title></head>
<body>
<ul>
<%
	ActionMessages errors = (ActionMessages) request.getAttribute(Globals.ERROR_KEY);
	MessageResources messages = (MessageResources) request.getAttribute(Globals.MESSAGES_KEY);
	if (errors != null) {
		for (Iterator it = errors.get(); it.hasNext();) {
			ActionMessage error = (ActionMessage) it.next();
			out.println("<li>" + messages.getMessage(request.getLocale(), error.getKey(), error.getValues()) + "</li>");
		}
	}
%>
</ul>
<form method="post" action="${pageContext.request.contextPath}/struts/person">
    Name: <input type="text" name="vo.name"/>
    E-mail: <input type="text" name="vo.email"/>
    <input type="submit" value="Save"/>
</form>
</body>
</html>
