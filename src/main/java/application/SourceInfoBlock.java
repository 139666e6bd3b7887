package application;

import breaker.model.support.BreakerSupport;

import qis.QISIOServer;

/**
 * Describes the source of the currently accessible data. For an archive, deviceUser and deviceRaw
 * are both null; for a connected device, at least one of them is non-null.
 */
public class SourceInfoBlock {
	public String recording = null;
	public String deviceUser = null;
	public String deviceRaw = null;
	
	// qis server - this one is either created to access archive data or hold a link to the live device if open
	public QISIOServer qisIO = null;
	
	// This one is created to mimic modbus breaker behaviour when in a stand-alone application
	public BreakerSupport standaloneBreakerSupport;
	
	//NOTE: the data fields in this class hold the data which is currently accessible to this MESSS application.
	//It may be an archive or a connected (not necessarily opened) device. To distinguish between these two circumstances, 
	//deviceUser, deviceRaw or both are non-null whereas for an archive, they are both null.
	
	public SourceInfoBlock(QISIOServer qisIO, String recording, String deviceUser, String deviceRaw, BreakerSupport standaloneBreakerSupport) {
		this.recording = recording;
		this.deviceUser = deviceUser;
		this.deviceRaw = deviceRaw;
		this.qisIO = qisIO;
		this.standaloneBreakerSupport = standaloneBreakerSupport;
	}
}
