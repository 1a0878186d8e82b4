<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="mt" uri="http://brarolix.com/mt/commons/tags/tree" %>
<html>
<head>
<title>Tree</title>
<script src="${pageContext.request.contextPath}/js/tree.js"></script>
</head>
<body>
<mt:tree root="${tree}" exprId="%{node.id}" exprTitle="%{node.title}" exprLink="%{node.link}"/>
<div id="tree"></div>
<script>initializeDocument(document.getElementById('tree'));</script>
</body>
</html>
