/*
 * Marker type that extends ServerTransport without adding any methods.
 */
package uie.multiaccess.channel.transport;

public interface SecureServerTransport extends ServerTransport {
}
