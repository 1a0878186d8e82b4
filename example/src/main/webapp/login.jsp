<%@ page contentType="text/html;charset=UTF-8"
         import="java.util.Arrays,org.owasp.esapi.ESAPI,com.brarolix.mt.commons.webapp.util.SSOTokenHandler,com.brarolix.mt.example.ExampleUser" %>
<%
    // The using application's login: a user id and an ESAPI-checked name (pattern UserName from the
    // topdir's validation.properties) go into the session as the UserContainer the web layer looks for.
    String error = null;
    if (request.getParameter("logout") != null) {
        session.invalidate();
        SSOTokenHandler.clearSSOCookie(response);
        error = "Logged out.";
    } else if ("POST".equals(request.getMethod())) {
        String userId = request.getParameter("userId");
        String userName = request.getParameter("userName");
        if (ESAPI.validator().isValidInteger("userId", userId, 1, Integer.MAX_VALUE, false)
                && ESAPI.validator().isValidInput("userName", userName, "UserName", 40, false)) {
            session.setAttribute("CL_USER_INFO", new ExampleUser(Long.parseLong(userId), userName, Arrays.asList("USER")));
            SSOTokenHandler.setSSOCookie(session, response);
            response.sendRedirect(request.getContextPath() + "/secure/home.jsp");
            return;
        }
        error = "Invalid user id or name.";
    }
%>
<html>
<head><title>Login</title></head>
<body>
<h1>Login</h1>
<% if (error != null) { %><p><%= error %></p><% } %>
<form method="post" action="<%= request.getContextPath() %>/login.jsp">
    User id <input name="userId"/> Name <input name="userName"/> <input type="submit" value="Log in"/>
</form>
</body>
</html>
