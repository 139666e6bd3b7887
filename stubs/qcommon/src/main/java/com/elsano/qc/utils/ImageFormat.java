// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The image formats a chart snapshot can be saved in; the name is the file extension.
 */
public enum ImageFormat {
	PNG("png"),
	JPG("jpg");

	private final String extension;

	ImageFormat(String extension) {
		this.extension = extension;
	}

	public String getExtension() {
		return extension;
	}

	public static List<String> getAllAsStringList() {
		List<String> list = new ArrayList<>();
		for (ImageFormat format : values()) {
			list.add(format.extension);
		}
		return list;
	}
}
