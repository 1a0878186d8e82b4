package com.brarolix.mt.commons.webapp;

import clime.messadmin.providers.spi.UserNameProvider;
import clime.messadmin.providers.user.KnownLocations;

import com.brarolix.mt.commons.util.UserContainer;

import javax.servlet.http.HttpSession;

/**
 * Useful for the MessAdmin session monitor (http://messadmin.sourceforge.net/). This makes sure the user id,
 * name and roles are displayed in the Web app sessions monitor.  Those props are pulled from the UserContainer (session
 * attribute) object placed in the HTTP session.
 *
 */
public class MTUserNameProvider implements UserNameProvider {
    private KnownLocations knownLocations;

    public MTUserNameProvider() {
        knownLocations = new KnownLocations();
    }

    /*
     * (non-Javadoc)
     * @see clime.messadmin.providers.spi.UserNameProvider#guessUserFromSession(javax.servlet.http.HttpSession)
     */
    public Object guessUserFromSession(HttpSession session) {
        Object user = knownLocations.guessUserFromSession(session);
        if (user instanceof UserContainer) {
            final UserContainer uc = (UserContainer) user;
            return uc.getUserId() + " | " + uc.getUserName() + " | " + uc.getRolesNames();
        }
        return user;
    }

    /*
     * (non-Javadoc)
     * @see clime.messadmin.providers.spi.UserNameProvider#getPriority()
     */
    public int getPriority() {
        return 0;
    }

}
