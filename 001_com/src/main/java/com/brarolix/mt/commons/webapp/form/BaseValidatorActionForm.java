package com.brarolix.mt.commons.webapp.form;

import com.brarolix.mt.commons.vo.BaseVO;

import org.apache.struts.validator.ValidatorForm;

/**
 * BaseActionForm which inherits from ValidatorForm and so can be validated using Struts Validation Framework.
 *
 */
public class BaseValidatorActionForm extends ValidatorForm {
	private static final long serialVersionUID = 1L;
	/**
	 * This is the same vo holder as BaseActionForm's, but usable with validation. It is null until
	 * set when the no-arg constructor is used.
	 */
	protected BaseVO vo;
	protected BaseValidatorActionForm() {}
	protected BaseValidatorActionForm(BaseVO aVO) {
		vo = aVO;
	}
	
	public final BaseVO getVo() {
		return vo;
	}
	public final void setVo(BaseVO aVO) {
		vo = aVO;
	}
}
