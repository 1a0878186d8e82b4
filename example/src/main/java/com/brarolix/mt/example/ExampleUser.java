package com.brarolix.mt.example;

import com.brarolix.mt.commons.util.UserContainer;

import java.io.Serializable;
import java.util.List;

/**
 * The example's user: login.jsp puts one into the session under "CL_USER_INFO", where the
 * web layer's filters and listeners look for a {@link UserContainer}.
 */
public class ExampleUser implements UserContainer, Serializable {
	private static final long serialVersionUID = 1L;

	private final long userId;
	private final String userName;
	private final List<String> rolesNames;

	public ExampleUser(long userId, String userName, List<String> rolesNames) {
		this.userId = userId;
		this.userName = userName;
		this.rolesNames = rolesNames;
	}

	public long getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public List<String> getRolesNames() {
		return rolesNames;
	}
}
