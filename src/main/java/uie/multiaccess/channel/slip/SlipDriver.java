package uie.multiaccess.channel.slip;

/**
 * The Interface SlipDriver.
 * <p>
 * A driver that carries SLIP packets over an underlying transport.
 */
public interface SlipDriver {

	/** The Enum State. */
	public enum State {
		/** The driver is stopped. */
		IDLE,
		/** The driver is listening for incoming connections. */
		LISTENING,
		/** The driver is running and is waiting for user permissions for external resources. */
		WAITING_PERMISSION,
		/** The driver is connecting to remote peers. */
		CONNECTING,
		/** The driver is connected to remote peer */
		CONNECTED,
		/** The driver is disconnected to remote peer */
		DISCONNECTED,
		/** The driver is stopping. */
		STOPPING,
	};

	/**
	 * Gets the current driver's state.
	 *
	 * @return the state
	 */
	public State getState();

	/**
	 * Checks if the driver is actively connected and broadcasting SLIP packets.
	 *
	 * @return true, if is connected
	 */
	public boolean isConnected();

	/**
	 * Start the driver.
	 * <p>
	 * This method performs necessary "initialization", and users must keep consistent with the boolean result
	 * returned by this method and the call of {@link #stop()}
	 * <p>
	 * The client should rely on state transitions to follow the progress of the driver.
	 *
	 * @return true, if the driver starts successfully.
	 */
	public boolean start();

	/**
	 * Stop the driver.
	 * This method fails if the driver is not started.
	 *
	 * @return true, if successful
	 */
	public boolean stop();

	/**
	 * The listener interface for state changed event.
	 * The state listener is used to notify the client when the driver changed its state.
	 */
	interface StateListener {
		/**
		 * Called after the state has changed; implementations may get it on a different thread
		 * from the one that caused the change.
		 */
		public void onStateChanged(State newState);
	}

	/**
	 * Sets the state listener.
	 *
	 * @param listener the new state listener
	 */
	public void setStateListener(StateListener listener);

}
