<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Hello</title></head>
<body>
<p><c:out value="${greeting}"/> (model from <c:out value="${source}"/>)</p>
</body>
</html>
