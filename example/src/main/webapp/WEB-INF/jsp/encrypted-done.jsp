<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Saved</title></head>
<body>
<p>Saved account id=<c:out value="${command.id}"/>, token=<c:out value="${command.token}"/>, name=<c:out value="${command.name}"/></p>
</body>
</html>
