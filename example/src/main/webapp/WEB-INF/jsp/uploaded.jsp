<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Uploaded</title></head>
<body>
<p>Received <c:out value="${size}"/> bytes for "<c:out value="${description}"/>":</p>
<pre><c:out value="${text}"/></pre>
</body>
</html>
