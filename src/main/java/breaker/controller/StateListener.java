package breaker.controller;

import breaker.model.state.BreakerState;

/**
 * Simple interface for listening for state changes in the simulated breaker
 */
public interface StateListener {

    /**
     * Called whenever a state in the model is modified.
     *
     * @param breakerState the current state of the breaker model
     */
    void notifyStateUpdated(BreakerState breakerState);

}
