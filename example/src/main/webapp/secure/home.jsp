<%@ page contentType="text/html;charset=UTF-8"
         import="java.util.ServiceLoader,org.owasp.esapi.ESAPI,clime.messadmin.providers.spi.UserNameProvider,com.brarolix.mt.commons.util.UserContainer,com.brarolix.mt.commons.vo.InvocationContext,com.brarolix.mt.commons.webapp.util.RequestUtils,com.brarolix.mt.commons.webapp.util.SSOTokenHandler,org.springframework.web.util.HtmlUtils" %>
<%
    // The page behind the login gate (CommonAuthFilter on /secure/*).
    UserContainer user = (UserContainer) session.getAttribute("CL_USER_INFO");
    InvocationContext ctx = InvocationContext.getLocalContext();
%>
<html>
<head><title>Home</title></head>
<body>
<h1>Hello <%= ESAPI.encoder().encodeForHTML(user.getUserName()) %></h1>
<pre>
InvocationContext     : USER_ID=<%= ctx.getUserId() %> CLIENT_IP=<%= HtmlUtils.htmlEscape(ctx.getClientIP()) %> REQUEST_ID=<%= HtmlUtils.htmlEscape(ctx.getRequestId()) %>
MGH_VERSION           : ${applicationScope.MGH_VERSION}
MGH_PATH              : ${applicationScope.MGH_PATH}
MGH_SUPPORT           : ${applicationScope.MGH_SUPPORT.technicalSupportEmail} ${applicationScope.MGH_SUPPORT.technicalSupportPhone} ${applicationScope.MGH_SUPPORT.termsOfUseURL}
SSO session id        : <%= HtmlUtils.htmlEscape(SSOTokenHandler.getSSOSessionID(request)) %>
full request URL      : <%= HtmlUtils.htmlEscape(RequestUtils.getFullRequestUrl(request)) %>
https URL of this page: <%= HtmlUtils.htmlEscape(RequestUtils.buildContextUrl(request, "/secure/home.jsp", true)) %>
AJAX request          : <%= RequestUtils.isAjaxRequest(request) %>
MessAdmin user column : <% for (UserNameProvider provider : ServiceLoader.load(UserNameProvider.class)) { %><%= provider.guessUserFromSession(session) %> <% } %>
mt.environment        : <%= System.getProperty("mt.environment") %>
ESAPI configuration   : <%= ESAPI.securityConfiguration().getClass().getName() %>
</pre>
<p><a href="<%= request.getContextPath() %>/console/bsh">BeanShell console</a>
<a href="<%= request.getContextPath() %>/login.jsp?logout=1">Log out</a></p>
</body>
</html>
