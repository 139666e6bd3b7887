// Replaces a class of the maker's library (FilesSelector listener); written from its callers in the project.
package com.elsano.qc.jfxutils.controls;

/**
 * Told when the list of files chosen in a {@link FilesSelector} changes.
 */
public interface FilesChangeListener {

	void notifyChanged();
}
