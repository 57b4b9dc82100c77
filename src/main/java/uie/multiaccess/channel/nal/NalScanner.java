package uie.multiaccess.channel.nal;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class NalScanner {

    private static byte[] startCode = { 0, 0, 0, 1 };

    // Horspool skip table for searching the start code
    private static int[] skipTable = new int[256];

    static {
        int l = startCode.length;
        int i;
        for (i = 0; i < skipTable.length; i++)
            skipTable[i] = l + 1;
        // Bytes in the start code get a smaller shift; every other byte shifts by length + 1 = 5.
        // Later entries overwrite earlier ones, so byte 0 ends at 2 and byte 1 at 1.
        for (i = 0; i < l; i++)
            skipTable[startCode[i] & 255] = (l - i);
    }
    
    /**
     * Returns the unit after the first 4-byte start code and moves the buffer position to the next
     * start code, or to the limit if none follows. Returns null with fewer than 5 bytes or no
     * start code. Needs an array-backed buffer.
     */
    public static NalUnit findNalUnit(ByteBuffer nb) {
    	int iter, c, p, s;
        byte[] nba;

    	if (nb.remaining() < 5) return null;

        NalUnit nalU = null;
        nba = nb.array();
        c = nb.limit();
        p = nb.position();
        s = -1;
        iter = 1;
        while (iter != 0) {
            // The loop stops once fewer than 5 bytes remain, because the skip step reads nba[p +
            // 4].
            if (c - p <= 4)
                iter = 0;
            else if (nba[p] == startCode[0] && nba[p + 1] == startCode[1] && nba[p + 2] == startCode[2]
                    && nba[p + 3] == startCode[3])
                if (s == -1)
                    s = (p += 4);
                else {
                	// next start code found: the unit ends here
                	((Buffer) nb).position(p);
                    return new NalUnit(nba, s, p - s);
                }
            else
                p += skipTable[nba[p + 4] & 255];
        }
        // A trailing unit runs to the limit and consumes the rest of the buffer.
        if (s != -1) {
            ((Buffer) nb).position(c);
            nalU = new NalUnit(nba, s, c - s);
        }

        return nalU;
    }
	
}
