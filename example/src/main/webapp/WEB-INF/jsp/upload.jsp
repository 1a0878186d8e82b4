<%@ page contentType="text/html;charset=UTF-8" %>
<html>
<head><title>Upload</title></head>
<body>
<form method="post" enctype="multipart/form-data" action="${pageContext.request.contextPath}/app/upload">
    Description: <input type="text" name="description"/>
    File: <input type="file" name="file"/>
    <input type="submit" value="Upload"/>
</form>
</body>
</html>
