package com.brarolix.mt.example.web;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.servlet.mvc.SimpleFormController;

/**
 * /app/encrypted: the form prints the account's id and token encrypted (through the conversion service of
 * MghFormattingConversionServiceFactoryBean) and the submit binds them back decrypted.
 */
public class EncryptedFormController extends SimpleFormController {

	public EncryptedFormController() {
		setCommandClass(Account.class);
	}

	@Override
	protected Object formBackingObject(HttpServletRequest request) {
		Account account = new Account();
		account.setId(42L);
		account.setToken("s3cret token");
		account.setName("Ann");
		return account;
	}
}
