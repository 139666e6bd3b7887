// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.files.sparse;

import com.elsano.qc.utils.pairs.IndexValuePair;

import java.util.List;

/**
 * One block of consecutive (index, value) pairs read from a sparse file.
 */
public class SparseArray {

	private final List<IndexValuePair> indexValuePairs;

	public SparseArray(List<IndexValuePair> indexValuePairs) {
		this.indexValuePairs = indexValuePairs;
	}

	public List<IndexValuePair> getIndexValuePairs() {
		return indexValuePairs;
	}
}
