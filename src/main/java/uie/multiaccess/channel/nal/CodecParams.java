/*
 * Plain data holder with public fields and no checks; whoever builds it must fill every field
 * before handing it on.
 */
package uie.multiaccess.channel.nal;

/**
 * Parameters of the running H.264 encoder, handed to the RTSP server for its SDP description.
 */
public class CodecParams {
	public byte[] sps;
	public byte[] pps;
	public int width;
	public int height;
	public int profileIdc;
	public int profileCompatibility;
	public int levelIdc;
	public int bitrate;
}
