/*
 * Byte FIFO of fixed 64 KiB capacity linking the synthesis callback, which writes through
 * writeBlocking, to the player thread, which reads; all buffer state is guarded by this object's
 * monitor. A writer that finds too little space writes what fits, then waits until the reader
 * drains the buffer to half capacity or signalReader shuts it down. Running totals of bytes read
 * and written, plus text markers keyed by the write total, let the player map played audio back to
 * text positions. clear() must run before use, since read and writeBlocking return -4 until
 * running is 1.
 */
package com.velvalia.ejttsplayer;

import java.util.ArrayList;

final class RingBuffer {
    private byte[] buffer = null;
    private int capacity = 0;
    private int available = 0;

    private int writePos = 0;
    private int readPos = 0;

    /**
     * 1 after clear(); 0 after signalReader, which makes read and writeBlocking return -4.
     */
    private int running = 0;

    /**
     * 1 while a writer waits for space; read resets it and wakes the writer once available falls
     * to half capacity or less.
     */
    private int waitFlag = 0;
    private int reserved = 0;
    private ArrayList<TrackEntry> markers = new ArrayList<TrackEntry>();
    /**
     * These totals grow with every byte, do not wrap with the positions, and are reset only by
     * clear().
     */
    private int totalRead = 0;
    private int totalWritten = 0;

    public final int getTotalRead()
    {
        return totalRead;
    }

    public final int getTotalWritten()
    {
        return totalWritten;
    }

    protected final void addMarker(TrackEntry track)
    {
        synchronized (markers) {
            if (markers != null) {
                markers.add(track);
            } else {
                markers = new ArrayList<TrackEntry>();
                markers.add(track);
            }
        }
    }

    protected final ArrayList<TrackEntry> getMarkers()
    {
        return markers;
    }

    public final int allocate(int size)
    {
        // Capacity is 65536 bytes whatever size is passed; contents and positions are reset here,
        // while running, the totals and the markers are left to clear().
        capacity = 64 * 1024;
        available = 0;
        buffer = new byte[capacity];
        readPos = 0;
        writePos = 0;
        waitFlag = 0;
        reserved = 0;
        return 0;
    }

    public synchronized final void signalReader()
    {
        clearWaitFlag();
        notifyAll();
    }

    public synchronized final void clear()
    {
        available = 0;
        readPos = 0;
        writePos = 0;
        running = 1;
        totalWritten = totalRead = 0;
        markers = new ArrayList<TrackEntry>();

        waitFlag = 0;
        reserved = 0;
    }

    private synchronized void clearWaitFlag()
    {
        running = 0;
        if (waitFlag != 0) {
            waitFlag = 0;
            notifyAll();
        }
    }

    public synchronized final int read(byte[] pData, int iRequest)
    {
        if (running != 1) {
            return -4;
        }

        int length = 0;
        // A request smaller than what is buffered is filled in full; otherwise everything buffered
        // is returned, so the result never exceeds iRequest.
        if (available > iRequest) {
            length = iRequest;
            readInto(pData, length);
            if (waitFlag == 1 && available <= capacity / 2) {
                waitFlag = 0;
                notifyAll();
            }
        } else {
            if (available <= 0) {
                length = -1;
                if (waitFlag == 2) {
                    waitFlag = 0;
                    notifyAll();
                }
            } else {
                length = available;
                readInto(pData, length);

                if (waitFlag == 1 && available <= capacity / 2) {
                    waitFlag = 0;
                    notifyAll();
                }
            }
        }

        return length;
    }

    public synchronized final int writeBlocking(byte[] data, int length)
    {
        if (running != 1) {
            return -4;
        }

        byte[] written = data;
        // Example: with 10000 bytes free and 15000 to write, 10000 go in, the last 5000 are copied
        // to a new array and the writer waits; after the reader wakes it, the loop retries with
        // those 5000.
        for (int remaining = length; remaining > 0;) {
            int freeSpace = capacity - available;
            if (freeSpace >= remaining) {
                writeFrom(written, remaining);
                remaining = 0;
            } else {
                byte[] saved = written;
                if (freeSpace > 0) {
                    writeFrom(written, freeSpace);
                    int pendingBytes = remaining - freeSpace;
                    saved = new byte[pendingBytes];
                    System.arraycopy(written, freeSpace, saved, 0, pendingBytes);
                    remaining = pendingBytes;
                }
                waitFlag = 1;
                try {
                    // Releases the monitor so read can drain the buffer while this writer sleeps.
                    wait();
                } catch (InterruptedException err) {
                    err.printStackTrace();
                }
                // signalReader sets running to 0 before waking the writer, so a shutdown ends the
                // write instead of retrying.
                if (running == 0) {
                    return -4;
                }
                written = saved;
            }
        }

        return 0;
    }

    private void readInto(byte[] pData, int iRequest)
    {
        // Example: with capacity 65536, readPos 65000 and a request of 1000, 536 bytes come from
        // the end and 464 from the start, leaving readPos at 464.
        if (readPos + iRequest > capacity) {
            int notWrapped = capacity - readPos;
            System.arraycopy(buffer, readPos, pData, 0, notWrapped);
            int wrapped = iRequest - notWrapped;
            System.arraycopy(buffer, 0, pData, notWrapped, wrapped);
        } else {
            System.arraycopy(buffer, readPos, pData, 0, iRequest);
        }

        readPos = (readPos + iRequest) % capacity;
        available -= iRequest;
        totalRead += iRequest;
    }

    private void writeFrom(byte[] pData, int iSize)
    {
        // Mirrors readInto; writeBlocking never passes more than the free space, so writePos
        // cannot overrun unread data.
        if (writePos + iSize > capacity) {
            int notWrapped = capacity - writePos;
            System.arraycopy(pData, 0, buffer, writePos, notWrapped);
            int wrapped = iSize - notWrapped;
            System.arraycopy(pData, notWrapped, buffer, 0, wrapped);
        } else {
            System.arraycopy(pData, 0, buffer, writePos, iSize);
        }

        writePos = (writePos + iSize) % capacity;
        available += iSize;
        totalWritten += iSize;
    }
}
