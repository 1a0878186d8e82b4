package com.brarolix.mt.example.struts;

import com.brarolix.mt.commons.webapp.form.BaseValidatorActionForm;

import com.brarolix.mt.example.web.Person;

/**
 * Struts form holding a Person; request parameters bind to its properties as vo.name, vo.email.
 */
public class PersonForm extends BaseValidatorActionForm {
	private static final long serialVersionUID = 1L;

	public PersonForm() {
		super(new Person());
	}
}
