<%@ page contentType="text/plain" %>Hello, <%= request.getRemoteUser() %>
