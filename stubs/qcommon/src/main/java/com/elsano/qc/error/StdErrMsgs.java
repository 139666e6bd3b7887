// Replaces a class of the maker's library (qcommon); written from its callers in this project.
package com.elsano.qc.error;

/**
 * Standard error texts returned by the automation commands.
 */
public final class StdErrMsgs {

	private StdErrMsgs() {
	}

	/**
	 * The error line followed by each message on its own line ("\r\n" separated), e.g.
	 * "Fail: Argument value is invalid\r\nThe specified .qps file is invalid".
	 */
	public static String errorMessagesEachOnNewLine(String error, String[] messages) {
		StringBuilder sb = new StringBuilder(error);
		if (messages != null) {
			for (String message : messages) {
				sb.append("\r\n").append(message);
			}
		}
		return sb.toString();
	}
}
