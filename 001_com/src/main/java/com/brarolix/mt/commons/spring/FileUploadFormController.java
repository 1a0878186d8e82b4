package com.brarolix.mt.commons.spring;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.multipart.support.ByteArrayMultipartFileEditor;
import org.springframework.web.servlet.mvc.SimpleFormController;

/**
 * @see ByteArrayMultipartFileEditor
 */
public class FileUploadFormController extends SimpleFormController {
	@Override
	protected void initBinder(HttpServletRequest req, ServletRequestDataBinder binder) {
		/*
		 * Bind byte[] properties from uploaded multipart files; the form
		 * must set enctype="multipart/form-data".
		 */
		binder.registerCustomEditor(byte[].class, new ByteArrayMultipartFileEditor());
	}
}
