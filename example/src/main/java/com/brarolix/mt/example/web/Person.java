package com.brarolix.mt.example.web;

import com.brarolix.mt.commons.vo.BaseVO;

/**
 * The value object that the JSON validation page and the Struts form bind request parameters to.
 */
public class Person extends BaseVO {
	private static final long serialVersionUID = 1L;

	private String name;
	private String email;
	private Integer age;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Integer getAge() {
		return age;
	}

	public void setAge(Integer age) {
		this.age = age;
	}
}
