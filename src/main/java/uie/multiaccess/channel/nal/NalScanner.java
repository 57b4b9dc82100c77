/*
 * Splits a byte stream into NAL units delimited by the four-byte start code 0 0 0 1. findNalUnit
 * scans the buffer's backing array from its position, jumping ahead with a table keyed by the byte
 * just past the compared window, and wraps the bytes between two start codes in a NalUnit that
 * shares that array.
 */
package uie.multiaccess.channel.nal;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class NalScanner {

    private static byte[] startCode = { 0, 0, 0, 1 };

    // Horspool skip table for searching the start code
    private static int[] skipTable = new int[256];

    static {
        int length = startCode.length;
        int i;
        for (i = 0; i < skipTable.length; i++)
            skipTable[i] = length + 1;
        // Bytes in the start code get a shift of length minus their last index: byte 1 shifts 1
        // and byte 0, last at index 2, shifts 2. Every other byte keeps 5, which jumps past the
        // whole window.
        for (i = 0; i < length; i++)
            skipTable[startCode[i] & 255] = (length - i);
    }
    
    /**
     * Returns the unit after the first start code at or after the buffer position, ending at the
     * next start code; the position is left on that code so the next call resumes there. With no
     * start code it returns null and leaves the position unchanged.
     */
    public static NalUnit findNalUnit(ByteBuffer buffer) {
    	int searching, limit, pos, unitStart;
        byte[] bytes;

    	if (buffer.remaining() < 5) return null;

        NalUnit nalUnit = null;
        bytes = buffer.array();
        limit = buffer.limit();
        pos = buffer.position();
        unitStart = -1;
        searching = 1;
        while (searching != 0) {
            // The loop stops once fewer than 5 bytes remain, because the skip step reads
            // bytes[pos + 4].
            if (limit - pos <= 4)
                searching = 0;
            else if (bytes[pos] == startCode[0] && bytes[pos + 1] == startCode[1] && bytes[pos + 2] == startCode[2]
                    && bytes[pos + 3] == startCode[3])
                if (unitStart == -1)
                    unitStart = (pos += 4);
                else {
                	// next start code found: the unit ends here
                	((Buffer) buffer).position(pos);
                    return new NalUnit(bytes, unitStart, pos - unitStart);
                }
            else
                pos += skipTable[bytes[pos + 4] & 255];
        }
        // No second start code came before the end, so the unit runs to the limit and the whole
        // buffer counts as consumed.
        if (unitStart != -1) {
            ((Buffer) buffer).position(limit);
            nalUnit = new NalUnit(bytes, unitStart, limit - unitStart);
        }

        return nalUnit;
    }
	
}
