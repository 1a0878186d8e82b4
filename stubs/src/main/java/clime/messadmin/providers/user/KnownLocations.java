/*
 * Stand-in for MessAdmin-Core's KnownLocations user name provider (MessAdmin is not served by any registry):
 * looks for the user under the session attribute names that web applications commonly use.
 */
package clime.messadmin.providers.user;

import java.util.Enumeration;

import javax.servlet.http.HttpSession;

public class KnownLocations {
    private static final String[] NAMES = {"user", "userName", "username", "login", "userId", "UserContainer"};

    public Object guessUserFromSession(HttpSession session) {
        if (session == null) {
            return null;
        }
        for (String name : NAMES) {
            Object user = session.getAttribute(name);
            if (user != null) {
                return user;
            }
        }
        for (Enumeration<?> e = session.getAttributeNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            if (name.toLowerCase().contains("user")) {
                return session.getAttribute(name);
            }
        }
        return null;
    }
}
