package com.brarolix.mt.example.web;

/**
 * Command of the upload page: the file part binds to a byte[] through FileUploadFormController.
 */
public class UploadForm {
	private String description;
	private byte[] file;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public byte[] getFile() {
		return file;
	}

	public void setFile(byte[] file) {
		this.file = file;
	}
}
