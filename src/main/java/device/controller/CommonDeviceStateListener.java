/*
 * Callback receiving the shared state object after a change or refresh.
 */
package device.controller;

import device.model.CommonDeviceState;

public interface CommonDeviceStateListener {

    void notifyStateUpdated(CommonDeviceState state);
}
