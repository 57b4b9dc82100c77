/*
 * A mutable holder for one sensor reading: sensor id, x, y, z and a timestamp.
 */
package uie.multiaccess.input;

/**
 * An event of sensor.
 * 
 * This class represents an event on sensor.
 */
public class UMASensorEvent {

	public int sensor = 1;
	public double x = 0.0;
	public double y = 0.0;
	public double z = 0.0;
	public long timestamp = 0;
}
