<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<html>
<head><title>Encrypted form</title></head>
<body>
<form:form method="post" commandName="command">
    <form:hidden path="id"/> <form:errors path="id" cssClass="error"/>
    <form:hidden path="token"/> <form:errors path="token" cssClass="error"/>
    Name: <form:input path="name"/>
    <input type="submit" value="Save"/>
</form:form>
</body>
</html>
