/*
 * Holds a phone number as three int parts, npa, nxx and line, plus an extension. setPhone splits a
 * 10-digit string into the parts. getPhone and toDB rebuild the digits, left-padding nxx to 3 and
 * line to 4. toString appends " ext." only when ext is not 0.
 */
package com.brarolix.mt.commons.vo;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.util.Assert;

/**
 * Represents a simple 10-digit telephone number with ext.
 * 
 */
public class PhoneVO extends BaseVO implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private int npa;
	private int nxx;
	private int line;
	private int ext;
	
	public int getExt() {
		return ext;
	}

	public void setExt(int ext) {
		this.ext = ext;
	}

	public int getLine() {
		return line;
	}

	public void setLine(int line) {
		this.line = line;
	}

	public int getNpa() {
		return npa;
	}

	public void setNpa(int npa) {
		this.npa = npa;
	}

	public int getNxx() {
		return nxx;
	}

	public void setNxx(int nxx) {
		this.nxx = nxx;
	}

	/**
	 * Same as toString() but doesn't include the ext (if any).
	 * 
	 * @return String
	 */
	public String getPhone() {
		return "("+ npa +")" + StringUtils.leftPad(String.valueOf(nxx), 3, '0') + "-" + StringUtils.leftPad(String.valueOf(line), 4, '0');
	}
	
	/**
	 * Sets npa, nxx and line from a 10-digit number.
	 * 
	 * @param phone
	 */
	public void setPhone(String phone) {
		Assert.isTrue(NumberUtils.isDigits(phone) && phone.length() == 10 && !phone.startsWith("0"), "Only 10-digit numbers are supported");
		
		setNpa(Integer.parseInt(phone.substring(0,3)));
		setNxx(Integer.parseInt(phone.substring(3,6)));
		setLine(Integer.parseInt(phone.substring(6)));
	}
	
	public String toDB() {
		return String.valueOf(npa) + StringUtils.leftPad(String.valueOf(nxx), 3, '0') + StringUtils.leftPad(String.valueOf(line), 4, '0');
	}
	
	public String toString() {
		String phone = getPhone();
		return ext == 0 ? phone : phone + " ext." + ext;
	}
}
