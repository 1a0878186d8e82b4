package com.brarolix.mt.example.web;

import com.brarolix.mt.commons.spring.FileUploadFormController;

import java.io.UnsupportedEncodingException;

import org.springframework.web.servlet.ModelAndView;

/**
 * /app/upload: GET shows the multipart form, POST receives the file as byte[] and shows its size and text.
 */
public class UploadController extends FileUploadFormController {

	public UploadController() {
		setCommandClass(UploadForm.class);
	}

	@Override
	protected ModelAndView onSubmit(Object command) throws UnsupportedEncodingException {
		UploadForm form = (UploadForm) command;
		byte[] file = form.getFile() == null ? new byte[0] : form.getFile();
		ModelAndView mav = new ModelAndView(getSuccessView());
		mav.addObject("description", form.getDescription());
		mav.addObject("size", file.length);
		mav.addObject("text", new String(file, "UTF-8"));
		return mav;
	}
}
