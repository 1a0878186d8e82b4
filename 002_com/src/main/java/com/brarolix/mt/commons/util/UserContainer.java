/*
 * Exposes a user's numeric id, name and list of role names.
 */
package com.brarolix.mt.commons.util;

import java.util.List;

public interface UserContainer {

	public long getUserId();

	public String getUserName();

	public List<String> getRolesNames();
}
