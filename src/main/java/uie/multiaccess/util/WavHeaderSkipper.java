/*
 * Moves a WAV stream past its header. Both skipWavHeader variants read up to 1024 bytes and let
 * findDataOffset walk the RIFF chunks to the data chunk. They then reposition the stream at the
 * offset it returns. An offset of 0 means no skip; IOExceptions are printed, not thrown.
 */
package uie.multiaccess.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

public class WavHeaderSkipper {

    public static void skipWavHeader(FileInputStream inputStream) {
        FileChannel fc = inputStream.getChannel();
        final ByteBuffer buffer = ByteBuffer.allocate(1024);
        try {
            fc.read(buffer);
            ((Buffer) buffer).rewind();
            int nOffset = findDataOffset(buffer);
            // The offset counts from the start of the buffer and is applied as an absolute channel
            // position.
            if (nOffset > 0) {
                fc.position(nOffset);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void skipWavHeader(InputStream inputStream) {
        final byte[] buffer = new byte[1024];
        try {
            // The mark lets reset rewind to where reading began, so the skip counts from there;
            // the stream must support mark.
            inputStream.mark(buffer.length);
            int bytesRead = inputStream.read(buffer);
            final ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 0, bytesRead);
            int nOffset = findDataOffset(byteBuffer);
            if (nOffset > 0) {
                inputStream.reset();
                inputStream.skip(nOffset);
            } else {
                inputStream.reset();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when no data chunk is found; mark and reset leave the caller's buffer position
     * unchanged.
     */
    public static int findDataOffset(ByteBuffer buffer) {
        ((Buffer) buffer).mark();

        int nSectionSize = 0;
        boolean bDataChunkFound = false;

        if (buffer.remaining() > 4 * 4) {
            byte[] chunk = new byte[4];
            buffer.get(chunk, 0, 4);
            // After RIFF, the code jumps to absolute position 12, past the RIFF size and form
            // type, to the first chunk id.
            if ((new String(chunk)).compareTo("RIFF") == 0) {
                ((Buffer) buffer).position(12);
                buffer.get(chunk, 0, 4);
                byte[] section = new byte[4];
                while (buffer.remaining() >= 4) {
                    if ((new String(chunk)).compareTo("data") == 0) {
                        buffer.get(section, 0, 4);
                        // sample data starts after the data chunk's size field
                        nSectionSize = buffer.position();
                        bDataChunkFound = true;
                        break;
                    }
                    buffer.get(section, 0, 4);
                    ByteBuffer chunkHeader = ByteBuffer.wrap(section);
                    chunkHeader.order(ByteOrder.LITTLE_ENDIAN);
                    // Sizes are little-endian, and the next chunk starts at size plus the position
                    // after the size field. For a 44-byte header: fmt at 12, size 16 read at 16,
                    // next chunk at 16 + 20 = 36, data id there, size at 40, result 44.
                    int nChunkSize = chunkHeader.getInt();
                    nSectionSize = nChunkSize + buffer.position();
                    // Stops on a negative size, which makes the sum fall below the position, or
                    // when the next chunk id would not fit in the buffer.
                    if (nSectionSize < buffer.position() || nSectionSize > buffer.limit() - 4) {
                        break;
                    }
                    ((Buffer) buffer).position(nSectionSize);
                    buffer.get(chunk, 0, 4);
                }
            }
        }

        if (bDataChunkFound == false) {
            nSectionSize = 0;
        }
        ((Buffer) buffer).reset();
        return nSectionSize;
    }
}
