// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.files.utils;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Paths of common user folders.
 */
public final class CommonFilePaths {

	private CommonFilePaths() {
	}

	/**
	 * The user's Documents folder, or the home folder when there is none.
	 */
	public static Path getUserDocumentsPath() {
		Path home = Path.of(System.getProperty("user.home"));
		Path documents = home.resolve("Documents");
		return Files.isDirectory(documents) ? documents : home;
	}
}
