package com.brarolix.mt.example.web;

import com.brarolix.mt.commons.spring.format.EncryptedId;
import com.brarolix.mt.commons.spring.format.EncryptedString;

/**
 * Command of the encrypted form: id and token travel encrypted, name in clear.
 */
public class Account {
	@EncryptedId
	private Long id;

	@EncryptedString
	private String token;

	private String name;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
