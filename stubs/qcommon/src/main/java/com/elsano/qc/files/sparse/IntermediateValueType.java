// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.files.sparse;

/**
 * How a record between two stored (index, value) pairs is filled: VALUE repeats the earlier pair's
 * value, INTERPOLATED draws a straight line between the two pairs.
 */
public enum IntermediateValueType {
	VALUE,
	INTERPOLATED
}
