/*
 * Resolves the current user's id from an HTTP session. getUserId(HttpSession) fetches the object
 * stored under userKey and passes it to getUserId(Object). That method reads the id directly from
 * a UserContainer, or otherwise calls a public no-arg getId method by reflection. Every failure
 * path returns -1, so callers treat -1 as "no user".
 */
package com.brarolix.mt.commons.webapp;

import com.brarolix.mt.commons.util.UserContainer;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.Assert;

/**
 * A helper base class for things that have to dig out the UserContainer from a session.
 */
public class UserContainerAccessorBase {
    private final Log LOG = LogFactory.getLog(getClass());

    public static final String DEFAULT_USER_KEY = "CL_USER_INFO";

    protected String userKey = DEFAULT_USER_KEY;

    protected long getUserId(final Object user) {
        if (user == null) {
            return -1;
        } else if (user instanceof UserContainer) {
            return ((UserContainer) user).getUserId();
        } else {
            try {
                // A missing method, a non-Long return type or a null return (which fails on
                // unboxing) all throw here and end in the catch, giving -1.
                return (Long) user.getClass().getMethod("getId").invoke(user);
            } catch (Exception e) {
                LOG.error(String.format(
                        "Failed to locate/call public long getId() method of %s (instance of %s, " + "which does NOT impleement %s)",
                        user, user == null ? "<null>" : user.getClass().getName(), UserContainer.class.getName()), e);
                return -1;
            }
        }
    }

    protected Object getUserObject(final HttpSession session) {
        if (session == null) {
            LOG.debug("No session!");
            return null;
        } else {
            final Object user = session.getAttribute(userKey);
            if (user == null) {
                LOG.debug("User object does not (yet?) exist");
                return null;
            } else {
                return user;
            }
        }
    }

    protected long getUserId(final HttpSession session) {
        return getUserId(getUserObject(session));
    }

    protected void setUserKey(final String userKey) {
        // A null, empty or whitespace-only key throws IllegalArgumentException before the field
        // changes, so the previous key stays in use.
        Assert.hasText(userKey);
        LOG.info("Using non-default session user key: " + userKey);
        this.userKey = userKey;
    }
}
