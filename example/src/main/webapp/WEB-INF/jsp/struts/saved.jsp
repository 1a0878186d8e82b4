<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Saved</title></head>
<body>
<p>Saved <c:out value="${person}"/></p>
</body>
</html>
