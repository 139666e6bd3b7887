/*
 * Holds the polled status of a device: the interrupt state as a comma-separated token string, the
 * test state with its response lines, a fault-interrupt flag and whether the connection is valid.
 * The token queries split the interrupt string again on every call and match whole tokens exactly.
 */
package device.virtualDevice;

import java.util.Arrays;
import java.util.List;

public class DeviceProperties {
	protected String		interruptState;
	protected String		testState;
	protected boolean		faultInterrupt;
	
	protected List<String>	testStateResponse;
	protected boolean		isValidConnection;
	
	public DeviceProperties() {
		interruptState	= "";
		testState		= "OK";	// Assume OK, change if other states occur
		this.isValidConnection = true;	// Assume device is valid until poller tells us otherwise
		this.faultInterrupt = false;
	}

	/**
	 * Unlike the no-argument constructor, this one leaves testState null, so getTestState returns
	 * null until setTestState is called; a null interruptState makes the token queries throw
	 * NullPointerException.
	 */
	public DeviceProperties(String interruptState) {
		this.interruptState = interruptState;
		this.isValidConnection = true;	// Assume device is valid until poller tells us otherwise
		this.faultInterrupt = false;
	}

	public String getTestState() {
		return testState;
	}

	public void setTestState(String testState) {
		this.testState = testState;
	}
	
	/**
	 * Null until setTestStateResponse is called, because neither constructor creates a list.
	 */
	public List<String> getTestStateResponse() {
		return testStateResponse;
	}

	public void setTestStateResponse(List<String> testStateResponse) {
		this.testStateResponse = testStateResponse;
	}

	public boolean getFaultInterrupt() {
		return faultInterrupt;
	}

	public void setFaultInterrupt(boolean faultInterrupt) {
		this.faultInterrupt = faultInterrupt;
	}

	public String getInterruptState() {
		return interruptState;
	}

	public void setInterruptState(String runInt) {
		interruptState = runInt;
	}

	/**
	 * Splits on bare commas without trimming, so "NONE, COMPLETE" gives " COMPLETE" with a leading
	 * space, which the exact matches below do not find; an empty string gives one empty token.
	 */
	public String[] interruptStateTokens() {
		return interruptState.split(",");
	}
	
	/**
	 * Matches a whole token, case-sensitively: "FIX_CHANGE,COMPLETE" contains "COMPLETE" but not
	 * "COMP".
	 */
	public boolean interruptStateContains(String state) {
		return (Arrays.asList(interruptStateTokens())).contains(state);
	}
	
	public boolean interruptStateContainsNONE() {
		return (Arrays.asList(interruptStateTokens())).contains("NONE");
	}
	
	public boolean interruptStateContainsFIX_CHANGE() {
		return (Arrays.asList(interruptStateTokens())).contains("FIX_CHANGE");
	}

	public boolean interruptStateContainsCOMPLETE() {
		return (Arrays.asList(interruptStateTokens())).contains("COMPLETE");
	}

	public boolean getIsValidConnection() {
		return this.isValidConnection;
	}

	public void setIsValidConnection(boolean isValidConnection) {
		this.isValidConnection = isValidConnection;
	}
	
}
