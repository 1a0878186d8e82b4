/*
 * Stand-in for MessAdmin-Core's UserNameProvider service interface (MessAdmin is not served by any registry).
 * MessAdmin loads implementations through java.util.ServiceLoader and asks each, by priority, who owns a session.
 */
package clime.messadmin.providers.spi;

import javax.servlet.http.HttpSession;

public interface UserNameProvider {
    /**
     * @return the user of this session, or null when this provider cannot tell
     */
    Object guessUserFromSession(HttpSession session);

    /**
     * @return this provider's priority; MessAdmin asks the lowest first
     */
    int getPriority();
}
