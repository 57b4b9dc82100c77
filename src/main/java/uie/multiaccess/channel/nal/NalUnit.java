/*
 * Describes one H.264 NAL unit as a window into a shared byte array. It decodes the header byte
 * into its reference indicator and type, and names the type for logging.
 */
package uie.multiaccess.channel.nal;

import java.security.InvalidParameterException;

public final class NalUnit {
	
	public byte[] data;
	
	public byte refIdc;
	
	public byte type;
	
	public int offset;
	
	public int length;
	
	/**
	 * ofs must index the header byte just after a start code; the array itself is kept, not
	 * copied.
	 */
	public NalUnit(byte[] b, int ofs, int len) {
		if (b == null) {
			throw new InvalidParameterException("buffer must not be null");
		}
		
		this.data = b;
		this.offset = ofs;
		this.length = len;
		
		byte nalByte = data[ofs];
		// Header byte 0x67 gives refIdc (0x67 >> 5) & 3 = 3 and type 0x67 & 0x1f = 7, which
		// toString reports as SPS.
		this.refIdc = (byte) ((nalByte >> 5) & 3);
		this.type = (byte) (nalByte & 0x1f);
	}
	
	@Override
	public String toString() {
		String typeStr;
		switch (type) {
		case 1:
			typeStr = "Non IDR";
			break;
		case 2:
			typeStr = "Data partition A";
			break;
		case 3:
			typeStr = "Data partition B";
			break;
		case 4:
			typeStr = "Data partition C";
			break;
		case 5:
			typeStr = "IDR";
			break;
		case 6:
			typeStr = "SEI";
			break;
		case 7:
			typeStr = "SPS";
			break;
		case 8:
			typeStr = "PPS";
			break;
		case 9:
			typeStr = "AUD";
			break;
		case 10:
			typeStr = "End of sequence";
			break;
		case 11:
			typeStr = "End of stream";
			break;
		case 12:
			typeStr = "Filler";
			break;
		case 13:
			typeStr = "SPS EXT";
			break;
		case 19:
			typeStr = "Slice AUX";
			break;
		
		default:
			typeStr = "Unknown";
			break;
		}
		
		return String.format("NALUnit (%s, %d bytes)", typeStr, length);
	}
}
