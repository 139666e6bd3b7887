package application;

/**
 * Pairs a process handle with its start time in milliseconds since the epoch.
 */
public class QPSProcess {
	/* Instance Data */
	protected ProcessHandle processHandle; // may be null
	protected long timeStarted_mS;
	
	/* Constructor */
	public QPSProcess() {
		// Defaults to the running JVM and the current time.
		this.processHandle = ProcessHandle.current();
		this.timeStarted_mS = System.currentTimeMillis();
	}
	
	public QPSProcess(ProcessHandle processHandle, long timeStarted_mS) {
		this.processHandle = processHandle;
		this.timeStarted_mS = timeStarted_mS;
	}
	
	/* Public */
	
	public ProcessHandle getProcessHandle() {
		return processHandle;
	}
	
	public long getTimeStarted_mS() {
		return timeStarted_mS;
	}
	
	public void setTimeStarted_mS(long timeStarted_mS) {
		this.timeStarted_mS = timeStarted_mS;
	}
	
	/**
	 * Returns process identifer (pid).
	 * 
	 * @return the native pid of the process, or -1 if there is no process handle
	 */
	public long pid() {
		if(processHandle == null)
			return -1;
		return processHandle.pid();
	}
}
