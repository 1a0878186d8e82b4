<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="tiles" uri="http://tiles.apache.org/tags-tiles" %>
<html>
<head><title><tiles:getAsString name="title"/></title></head>
<body>
<tiles:insertAttribute name="header"/>
<p>Theme: <tiles:getAsString name="theme"/></p>
<tiles:insertAttribute name="body"/>
</body>
</html>
