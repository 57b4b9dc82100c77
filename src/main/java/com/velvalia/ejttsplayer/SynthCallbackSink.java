/*
 * Receives engine results on the synthesis side. Voice bytes go into the ring buffer, blocking
 * while it is full, and each new text segment becomes a TrackEntry marker at the current write
 * total. All of this runs under this object's lock, so detach and setDone wait while a write is
 * blocked.
 */
package com.velvalia.ejttsplayer;

/** 合成结果的回调 */
class SynthCallbackSink {
    private final String tag = getClass().getSimpleName();

    private RingBuffer ringBuffer;
    private boolean done;
    private int status;

    public SynthCallbackSink(RingBuffer ringBuffer) {
        this.ringBuffer = ringBuffer;
        status = 0;
    }

    public synchronized void setDone(boolean done) {
        this.done = done;
    }

    public synchronized void detach() {
        this.ringBuffer = null;
    }

    public int getStatus()
    {
        return status;
    }

    public boolean onSynthFinish(int session, SynthResult results) {
        synchronized (this) {
            if (ringBuffer != null) {
                byte[] voiceData = results.getVoiceData();
                if (voiceData != null) {
                    // write the actual voice data
                    int dataSize = voiceData.length;
                    ringBuffer.writeBlocking(voiceData, dataSize);
                }

                String currentText = results.getCurrentText();
                if (currentText != null) {
                    int startPos = results.getIndex();
                    int endPos = startPos + currentText.length();

                    // push TrackEntry to Queue
                    TrackEntry marker = new TrackEntry();
                    // The text's character positions, as reportProgress passes them on.
                    marker.setTextStart(startPos);
                    marker.setTextEnd(endPos);

                    // set track start indicator to the current end of
                    // ringBuffer queue
                    marker.setAudioOffset(ringBuffer.getTotalWritten());
                    ringBuffer.addMarker(marker);
                }
            }
        }

        // Finished results return the done flag; unfinished ones return false, which each engine
        // callback in TtsSessions treats as a request to stop synthesis.
        return results.isFinished() ? done : false;
    }
}
