package application;

import commands.CmdStruct;

import ccs.CCSData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qis.QISIOServer;
import qis.QISManager;

/**
 * Checks the source chosen on the connection screen before its window is opened. A recording needs
 * no check; a device must answer its self test (*tst?) with OK.
 */
public class ConnectionVerification {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionVerification.class);

	/**
	 * PAST_FAIL is a FAIL with the same device and text as the last failure.
	 */
	public enum Verification {
		PASS,
		FAIL,
		PAST_FAIL,
		TIMEOUT,
		CONNECTION_ERROR
	}

	/**
	 * The device and fault text of the last failed check, so the same fault on the same device is
	 * reported once only.
	 */
	private static String lastFailure = null;

	private final boolean valid;
	private Verification verification = Verification.PASS;
	private String errorMessage = "";

	public ConnectionVerification() {
		this(false);
	}

	/**
	 * @param valid true to take the connection as valid without checking it
	 */
	public ConnectionVerification(boolean valid) {
		this.valid = valid;
	}

	public void verifyConnection() {
		final String rawDevice = Globals.STREAM_CONTROL_PROPERTIES.getRawDeviceString();
		// With a recording open or no device, nothing is checked and the result stays PASS.
		if (CCSData.getInstance().recording != null || rawDevice == null || rawDevice.isEmpty()) {
			return;
		}

		final QISIOServer qisioServer = QISManager.getInstance().getQISIOServer();
		if (qisioServer == null || !qisioServer.isConnected()) {
			verification = Verification.CONNECTION_ERROR;
			errorMessage = "No connection to the instrument server";
			return;
		}

		CmdStruct cmd = new CmdStruct(rawDevice + " *tst?");
		qisioServer.executeCommand(cmd);

		StringBuilder reply = new StringBuilder();
		for (String line : cmd.response) {
			// Lines starting with '>' are left out of the reply text.
			if (!line.startsWith(">")) {
				if (reply.length() > 0) reply.append("\n");
				reply.append(line.trim());
			}
		}
		final String replyText = reply.toString();

		// No reply text counts as a timeout; errorMessage stays empty.
		if (replyText.isEmpty()) {
			verification = Verification.TIMEOUT;
		} else if (replyText.toUpperCase().startsWith("FAIL: NO QIS CONNECTION")) {
			verification = Verification.CONNECTION_ERROR;
			errorMessage = replyText;
		} else if (!replyText.equals("OK")) {
			errorMessage = replyText;
			final String failure = rawDevice + "\n" + replyText;
			verification = failure.equals(lastFailure) ? Verification.PAST_FAIL : Verification.FAIL;
			// A pass does not reset this, so the same fault after a pass is still PAST_FAIL.
			lastFailure = failure;
		}
		LOGGER.info("Connection verification of {}: {} {}", rawDevice, verification, errorMessage);
	}

	public boolean isValid() {
		// A connection built as valid passes whatever the check found.
		return valid || verification == Verification.PASS;
	}

	public Verification getVerification() {
		return verification;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
