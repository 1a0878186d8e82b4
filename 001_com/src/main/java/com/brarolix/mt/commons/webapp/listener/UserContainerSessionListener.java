/*
 * Puts the user id into the per-invocation context and the MDC whenever the session attribute
 * named by userKey is added or replaced. The id comes from getUserId applied to the attribute
 * value, and -1 is treated as no user, which leaves the context unchanged.
 */
package com.brarolix.mt.commons.webapp.listener;

import com.brarolix.mt.commons.vo.InvocationContext;
import com.brarolix.mt.commons.webapp.UserContainerAccessorBase;

import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;

public class UserContainerSessionListener extends UserContainerAccessorBase implements HttpSessionAttributeListener {

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpSessionAttributeListener#attributeAdded(javax.servlet.http.HttpSessionBindingEvent)
	 */
	@Override
	public void attributeAdded(HttpSessionBindingEvent hsbe) {
		if (userKey.equals(hsbe.getName())) {
			long userId = getUserId(hsbe.getValue());
			if (userId != -1) {
				InvocationContext ctx = InvocationContext.getLocalContext();
				ctx.setUserId(userId);
				ctx.putInMDC("USER_ID");
			}
		}
	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpSessionAttributeListener#attributeRemoved(javax.servlet.http.HttpSessionBindingEvent)
	 */
	@Override
	public void attributeRemoved(HttpSessionBindingEvent hsbe) {

	}

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpSessionAttributeListener#attributeReplaced(javax.servlet.http.HttpSessionBindingEvent)
	 */
	@Override
	public void attributeReplaced(HttpSessionBindingEvent hsbe) {
		// A replaced attribute is handled like an added one, so a different user stored in the
		// session updates the context.
		attributeAdded(hsbe);
	}

}
