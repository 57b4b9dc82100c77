package mesh.multiaccess.channel.mqtt;

/**
 * Security interface for MQTT broker authentication of username and password.
 */
public interface Authenticator {
	/**
	 * Returns true when the pair is accepted.
	 */
	boolean authenticate(String username, String password);
}
