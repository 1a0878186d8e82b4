package com.brarolix.mt.commons.spring;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

/**
 * Wrapper for {@link org.springframework.web.servlet.mvc.ParameterizableViewController}
 * which allows parameters passed into the Spring context from the 
 * application context definition to be made available to the view.
 * 
 */
public class ParameterizableViewController extends org.springframework.web.servlet.mvc.ParameterizableViewController {

  
	private Map params;
 
	public void setParams(final Map newParams) {
		this.params = newParams;
	}
  
	protected ModelAndView handleRequestInternal(final HttpServletRequest req, final HttpServletResponse res) throws Exception {
		return new ModelAndView(getViewName(), params);
	}
}
