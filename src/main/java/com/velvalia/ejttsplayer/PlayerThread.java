/*
 * Runs the playback loop on its own thread. After init binds a controller and its ring buffer,
 * run() calls the subclass start, then keeps reading chunks and handing them to write. The loop
 * ends when the buffer is closed, synthesis fails or finishes, or stopLoop clears the running
 * flag; pause is handled by polling the controller state every 100 ms. On every exit path it stops
 * synthesis, wakes blocked writers and calls the subclass stop, then sets controller state 1 and
 * sends the final event.
 */
package com.velvalia.ejttsplayer;

import android.media.AudioManager;

import java.util.Arrays;

abstract class PlayerThread implements Runnable {
    private final String tag = getClass().getSimpleName();

    /**
     * Passed as the stream type when AudioTrackPlayer builds its AudioTrack, so it must be set
     * before run().
     */
    public int streamType = AudioManager.STREAM_MUSIC;

    /**
     * Checked on every loop pass; cleared by stopLoop and set again by init and run.
     */
    private boolean running;

    public void setMode(int mode)
    {
    }

    private byte[] buffer;
    private RingBuffer ringBuffer;
    private TTSPlayer2 controller;
    /**
     * Last segment sent to the controller, so that each segment is reported once.
     */
    private TrackEntry lastMarker;
    /**
     * True after a write and cleared when an empty read sends EventMessage(4), so that event fires
     * once per run of data.
     */
    private boolean hasWritten = false;

    public final void allocateBuffer(int size)
    {
        // Sized by the subclass in start(); each read asks for up to its full length.
        buffer = new byte[size];
    }

    public void stopLoop()
    {
        running = false;
    }

    public void init(TTSPlayer2 controller, int sampleRate, int bitCount)
    {
        this.controller = controller;
        ringBuffer = this.controller.getSynthBuffer();
        running = true;
    }

    public final void reportProgress() {
        int bufferOffset = ringBuffer.getTotalRead();
        // Finds the text segment containing the byte offset just read, using the markers the
        // synthesis sink added.
        TrackEntry track = TrackEntry.findTrack(ringBuffer.getMarkers(), bufferOffset);
        if (track != null) {
            boolean isUpdated = !track.sameAs(lastMarker);
            if (isUpdated) {
                lastMarker = track;
                this.controller.notifyProgress(new EventMessage(3), track.getTextStart(), track.getTextEnd());
            }
        }
    }

    @Override
    public void run() {
        lastMarker = null;

        running = true;
        int result = start();
        if (result == 0) {
            controller.setState(2);
            controller.notifyEvent(new EventMessage(0));

            while (running) {
                // hang on while paused
                while (controller.getState() == 3 && running) {
                    // sleep and wait
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }

                Arrays.fill(buffer, 0, buffer.length, (byte) 0);
                // -4 means the ring buffer is no longer running and -1 that it is empty; any other
                // value is a byte count.
                int length = ringBuffer.read(buffer, buffer.length);
                if (length == -4) {
                    break;
                }

                if (length == -3) {
                    continue;
                }

                if (length == -1) {
                    // no buffered data: check whether synthesis has ended
                    final SynthTask synTaskRef = controller.getSynthTask();
                    if (synTaskRef == null) {
                        break;
                    }

                    int state = synTaskRef.getState();
                    // Synthesis state 7 is an engine error and state 6 is normal completion;
                    // completion first plays what was written after the empty read, then waits
                    // for the queued audio to finish playing before ending.
                    if (state == 7) {
                        final int engineCode = synTaskRef.getErrorCode();
                        controller.notifyError(new EventMessage(6), engineCode);
                        break;
                    } else if (state == 6) {
                        // Data arrived after the empty read, so it is played before the final
                        // wait.
                        if (ringBuffer.getTotalWritten() > ringBuffer.getTotalRead()) {
                            continue;
                        }
                        // Waits for the track to play every byte ever written, not just the last
                        // chunk.
                        waitVoiceEnd(ringBuffer.getTotalWritten());
                        break;
                    } else if (hasWritten) {
                        hasWritten = false;
                        controller.notifyEvent(new EventMessage(4));
                    }
                } else {
                    write(buffer, 0, length);

                    if (!hasWritten) hasWritten = true;
                }
            }
        } else {
            this.controller.notifyError(new EventMessage(7), result);
        }

        // Synthesis is stopped and blocked writers are released before stop, so the producer
        // cannot stay stuck in writeBlocking.
        final SynthTask synTaskRef = controller.getSynthTask();
        if (synTaskRef != null) {
            synTaskRef.stop();
        }
        ringBuffer.signalReader();

        // cleanup
        stop();
        controller.setState(1);
        controller.notifyEvent(new EventMessage(5));
        // do not forget to cleanup the stuff
        ringBuffer = null;
        // With the controller dropped, init must run again before another run().
        controller = null;
    }

    protected abstract int start();

    protected abstract int write(byte[] buff, int offset, int size);

    protected abstract void stop();

    protected abstract void waitVoiceEnd(int size);
}
