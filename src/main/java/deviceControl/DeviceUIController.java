package deviceControl;

/**
 * Joins the command link of a connected device to the UI: the poll thread that talks to the
 * device, and the updater that runs the resulting GUI updates on the animation thread.
 */
public class DeviceUIController {

	private final UIUpdater uiUpdater;
	private final DeviceDataPoll deviceDataPoll;

	/**
	 * The updater is created first because the poll thread, which starts in its constructor, posts
	 * to it at once.
	 */
	public DeviceUIController(DeviceCommandInterface deviceCommandInterface) {
		this.uiUpdater = new UIUpdater();
		this.deviceDataPoll = new DeviceDataPoll(deviceCommandInterface, uiUpdater);
	}

	public DeviceDataPoll getDeviceDataPoll() {
		return deviceDataPoll;
	}

	public UIUpdater getUiUpdater() {
		return uiUpdater;
	}

}
