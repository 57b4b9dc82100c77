/*
 * Maps the PlayerThread hooks onto one AudioTrack. start sizes and builds the track, plays a short
 * lead-in of silence and registers a marker listener. write pushes each chunk and reports text
 * progress. waitVoiceEnd blocks until a marker at the end of all written audio fires, stopLoop is
 * called or 2 seconds pass. This object's monitor is shared by the marker callback, stopLoop and
 * that wait, and the track field being null after a failed start or after stop turns write and
 * waitVoiceEnd into no-ops.
 */
package com.velvalia.ejttsplayer;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

/**
 * Plays PCM from the shared ring buffer through an AudioTrack in stream mode; run() in
 * PlayerThread drives start, write, waitVoiceEnd and stop in that order.
 */
final class AudioTrackPlayer extends PlayerThread {
    final String tag = getClass().getSimpleName();

    /**
     * Set through setMode; start() branches on 0 versus any other value.
     */
    private int mode = 0;
    private int sampleRate;
    /**
     * 8 selects 8-bit PCM and any other value 16-bit; waitVoiceEnd divides it by 8 to convert
     * between bytes and mono frames.
     */
    private int bitCount;

    /**
     * Null before start, after a failed start and after stop; write and waitVoiceEnd do nothing
     * while it is null.
     */
    private AudioTrack audioTrack = null;

    @Override
    public final void setMode(int mode)
    {
        this.mode = mode;
    }

    @Override
    public final void init(final TTSPlayer2 player, int sampleRate, int bitCount)
    {
        // super.init binds the controller and its ring buffer; the format is kept here because
        // start needs it later.
        super.init(player, sampleRate, bitCount);
        this.sampleRate = sampleRate;
        this.bitCount = bitCount;
    }

    /**
     * 启动播放器
     * 
     * @see com.velvalia.ejttsplayer.PlayerThread#start()
     */
    @Override
    public final int start()
    {
        int result = 0;
        // 3 and 2 are the values of AudioFormat.ENCODING_PCM_8BIT and ENCODING_PCM_16BIT; this
        // minimum size also becomes, through allocateBuffer, the chunk size run() reads from the
        // ring buffer.
        int nBuffsize = AudioTrack.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_OUT_MONO, bitCount == 8 ? 3 : 2);
        allocateBuffer(nBuffsize);

        Log.e(tag,"-----dbgmark-----:"+ streamType);

        if (this.mode == 0) {
            // Either branch builds a mono stream-mode track whose own buffer is four times the
            // minimum size (nBuffsize << 2).
            this.audioTrack = new AudioTrack(streamType, sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    bitCount == 8 ? AudioFormat.ENCODING_PCM_8BIT
                            : AudioFormat.ENCODING_PCM_16BIT, nBuffsize << 2,
                    AudioTrack.MODE_STREAM);
            // State 0 is AudioTrack.STATE_UNINITIALIZED; the track is released and 7 is returned,
            // which run() reports through notifyError instead of entering the loop.
            if(audioTrack.getState()==0){
                audioTrack.release();
                audioTrack = null;
                System.gc();
                result = 7;
            }
        } else {
            this.audioTrack = new AudioTrack(streamType, sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    bitCount == 8 ? AudioFormat.ENCODING_PCM_8BIT
                            : AudioFormat.ENCODING_PCM_16BIT, nBuffsize << 2,
                    AudioTrack.MODE_STREAM);
            if(audioTrack.getState()==0){
                audioTrack.release();
                audioTrack = null;
                System.gc();
                result = 7;
            }
        }
        if (result == 0) {
            audioTrack.setStereoVolume(AudioTrack.getMaxVolume(),
                    AudioTrack.getMaxVolume());
            // The head is reset to 0 so marker positions set in waitVoiceEnd count from the first
            // written frame.
            setStartVoicePosition(0);
            if (audioTrack != null) {
                audioTrack
                        .setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                            @Override
                            public final void onPeriodicNotification(
                                    AudioTrack track) {
                            }

                            @Override
                            public final void onMarkerReached(
                                    AudioTrack track) {
                                // Wakes waitForNotify once playback reaches the marker set in
                                // waitVoiceEnd.
                                notifyWaiter();
                            }
                        });
            }

            if (audioTrack != null) {
                audioTrack.play();
                // These 16 silent bytes are counted by waitVoiceEnd, which adds 16 to the voice
                // size to keep the marker aligned.
                audioTrack
                        .write(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
                                0, 16);
            }
        }
        return result;
    }

    /**
     * 播放数据
     * 
     * @see com.velvalia.ejttsplayer.PlayerThread#write(byte[], int, int)
     */
    @Override
    public final int write(byte[] buff, int offset, int size)
    {
        int length = 0;
        if (audioTrack != null) {
            // Returns the count AudioTrack.write reports; reportProgress then uses the ring
            // buffer's read total, which already includes this chunk.
            length = audioTrack.write(buff, 0, size);
            reportProgress();
        }

        return length;
    }

    /**
     * 关闭播放器
     * 
     * @see com.velvalia.ejttsplayer.PlayerThread#stop()
     */
    @Override
    public final void stop()
    {
        if (audioTrack != null) {
            if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                // Stop is only called while playing, but release follows in every case so the
                // native track is freed.
                audioTrack.stop();
            }
            audioTrack.release();
            audioTrack = null;
            System.gc();
        }
    }

    /**
     * 停止播放
     * 
     * @see com.velvalia.ejttsplayer.PlayerThread#stopLoop()
     */
    @Override
    public final void stopLoop()
    {
        super.stopLoop();
        // Wakes any wait in waitVoiceEnd so stopping does not have to sit out the 2-second
        // timeout.
        notifyWaiter();
    }

    /**
     * 等待播放结束
     * 
     * @param iVoiceSize
     *            播放的数据大小
     * @see com.velvalia.ejttsplayer.PlayerThread#waitVoiceEnd(int)
     */
    @Override
    protected final void waitVoiceEnd(int iVoiceSize)
    {
        if (audioTrack == null) {
            return;
        }

        // Head position is in frames; with mono output one frame is bitCount / 8 bytes.
        int playBackPosition = audioTrack.getPlaybackHeadPosition();
        iVoiceSize += 16;

        // Example at 16 bits: 32000 bytes written become 32016 and are compared with head * 2; if
        // the head is below 16008 frames a marker is set there and the thread waits, otherwise it
        // returns at once.
        if (iVoiceSize > playBackPosition * (bitCount / 8)) {
            audioTrack.setNotificationMarkerPosition(iVoiceSize
                    / (bitCount / 8));
            // Returns on the marker callback, on stopLoop or after 2 seconds, whichever comes
            // first.
            waitForNotify();
        }
    }

    private void setStartVoicePosition(int nStartPosition)
    {
        audioTrack.setPlaybackHeadPosition(nStartPosition);
    }

    // =========================AudioTrack 播放回调===================================

    final synchronized void notifyWaiter()
    {
        try {
            notifyAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void waitForNotify()
    {
        try {
            wait(2000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
