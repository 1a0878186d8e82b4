/*
 * Struts ActionForm base that holds a BaseVO, given through the constructor or the final setVo,
 * for subclasses and callers to read with getVo.
 */
package com.brarolix.mt.commons.webapp.form;

import com.brarolix.mt.commons.vo.BaseVO;

import org.apache.struts.action.ActionForm;

public abstract class BaseActionForm extends ActionForm {
	private static final long serialVersionUID = 1L;
	protected BaseVO vo;
	protected BaseActionForm() {}
	protected BaseActionForm(BaseVO aVO) {
		vo = aVO;
	}
	
	public final BaseVO getVo() {
		return vo;
	}
	public final void setVo(BaseVO aVO) {
		vo = aVO;
	}
}
