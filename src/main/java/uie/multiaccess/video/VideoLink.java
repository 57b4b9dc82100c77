/*
 * Mirrors the screen into a virtual display, re-encodes it as H.264 and hands the NAL units to an
 * RTSP channel server. The constructor only creates the server; start() starts it, builds the
 * capture path (virtual display → SurfaceTexture → capture thread → encoder input surface) and
 * runs EncoderTask on a single-thread executor. The capture thread redraws the latest texture into
 * the encoder at the configured frame rate. EncoderTask drains the encoder, sends the first
 * SPS/PPS as codec parameters and pushes every later buffer as frames. stop() halts both threads
 * and the server; release() frees the display, encoder and GL objects, and must run before start()
 * can succeed again.
 */
package uie.multiaccess.video;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.media.gl.egl.EglCore;
import com.media.gl.egl.EglOffscreenSurface;
import com.media.gl.egl.EglWindowSurface;
import com.media.gl.egl.TextureProgram;
import com.media.gl.egl.TextureSpec;
import com.googlecode.mp4parser.h264.model.SeqParameterSet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

import uie.multiaccess.channel.nal.CodecParams;
import uie.multiaccess.channel.nal.NalScanner;
import uie.multiaccess.channel.nal.NalUnit;
import uie.multiaccess.channel.nal.RtpSender;
import uie.multiaccess.channel.nal.RtspServer;
import uie.multiaccess.channel.transport.ServerTransport;
import uie.multiaccess.util.AppLog;

/**
 * Creates a remote display server using a virtual display fed to an AVC
 * encoder, whose output is passed on to the channel server.
 *
 */
@TargetApi(19)
public final class VideoLink {

    private static final Logger LOG =
            AppLog.getLoggerFor("UMA/VideoLink");


    // Copy buffer for encoder output
    private static int BUFFER_SIZE = 8 * 32 * 1024; // careful on low memory

    /**
     * Used for the system broadcasts on client changes and, without a projection, to reach the
     * DisplayManager.
     */
    private Context context = null;
    private int width;
    private int height;
    /**
     * Set only by setQuality (15, 24 or 30). Drives the capture pacing interval, the encoder's
     * KEY_FRAME_RATE and the output dequeue timeout.
     */
    private int frameRate;
    private int bitrate;
    /**
     * Density passed to whichever virtual display is created.
     */
    private int dpi;

    /** MediaProjection used for creating the VirtualDisplay
     * on Android 5.0 and later. */
    private MediaProjection mediaProjection;
    /** VirtualDisplay, used for displaying video on the surface. */
    private VirtualDisplay virtualDisplay;
    /** MediaCodec that encodes AVC video, results passed on as NAL units.*/
    private MediaCodec encoder;
    /** Posted to the main thread when the encoder task fails. */
    private Runnable errorCallback;

    // callback interfaces
    /** Callback for when the channel server is ready .*/
    private ReadyCallback videoReadyCallback;
    /** Callback for when the encoding params are known .*/
    private ReadyCallback encoderReadyCallback;

    /**
     * True from a successful setup until teardown; stop() leaves it set, so setup refuses a second
     * run until release() has been called.
     */
    private boolean running;
    /**
     * Set by the client-connected callback and cleared by EncoderTask once it has sent the
     * sync-frame request, so one request covers any number of connects between loop passes.
     */
    private boolean keyFrameRequested;

    /**
     * Single EGL context, created on the thread that calls start() and then made current only on
     * the capture thread.
     */
    private EglCore eglCore;
    /**
     * -1 while no external texture exists; the capture thread draws from this texture id.
     */
    private int textureId = -1;
    /**
     * Receives the virtual display's frames as an external GL texture; its frame listener wakes
     * the capture thread.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * Surface wrapping surfaceTexture, handed to the virtual display as its output.
     */
    private Surface surface;
    private TextureProgram textureProgram;
    /**
     * EGL surface over the encoder's input surface; whatever the capture thread swaps here becomes
     * encoder input.
     */
    private EglWindowSurface windowSurface;
    /**
     * 1x1 offscreen surface whose only use is to make the context current while setupGl creates GL
     * objects.
     */
    private EglOffscreenSurface eglSurface;

    /**
     * Held weakly so this object does not keep the activity alive.
     */
    private WeakReference<Activity> activityRef;

    /**
     * Notification with no arguments, used both when the server is ready and when the encoder
     * parameters are known.
     */
    public interface ReadyCallback {
        void onReady();
    }

    /**
     * Created in the constructor and kept for the object's lifetime; start() and stop() only start
     * and stop it.
     */
    private RtspServer channelServer;

    /**
     * Non-null exactly while the service counts as started; start() uses it to detect a second
     * call.
     */
    private ExecutorService executor;

    /**
     * Created in setup and cleared after it has been quit and joined in stop() or teardown().
     */
    private CaptureThread captureThread;


    /**
     * Constructor of Video Link service.
     * @param context Application context
     * @param width Video frame width
     * @param height Video frame height
     * @param quality Quality of live video: 0 default, 1 low, 2 high.
     * @param dpi Display DPI
     * @param codec Encoder to use, or null to create one
     * @param videoReadyCallback What to do if the channel server is ready.
     * @param encoderReadyCallback What to do if the encoding params are known.
     * @param mediaProjection Projection for the virtual display, may be null
     * @param bitrate Encoder bitrate
     * @param errorCallback Posted to the main thread if the encoder task
     *       fails
     */
    public VideoLink(
            Context context, int width, int height, int quality, int dpi,
            MediaCodec codec,
            ReadyCallback videoReadyCallback,
            ReadyCallback encoderReadyCallback,
            MediaProjection mediaProjection, int bitrate,
            Runnable errorCallback) {
        // setQuality throws InvalidParameterException for any quality other than 0, 1 or 2, so a
        // bad value fails here before any field or the server is set up.
        setSize(width, height);
        setQuality(quality);
        setDpi(dpi);

        this.context = context;
        encoder = codec;

        this.videoReadyCallback = videoReadyCallback;
        this.encoderReadyCallback = encoderReadyCallback;
        this.mediaProjection = mediaProjection;
        running = false;

        this.bitrate = bitrate;

        this.errorCallback = errorCallback;

        // Create server connection - setup first, start later
        channelServer = new RtspServer(context,
        new RtspServer.ClientListener() {
            @Override
            public void onClientConnected(RtpSender conn) {
                // A new client needs a sync frame to start decoding; the request lets it get one
                // at once rather than wait for the next one-second I-frame.
                requestKeyFrame();
                // Two broadcasts are sent per connect, one for each action name; the disconnect
                // handler mirrors them.
                Intent intent = new Intent();
                // Action als String
                intent.setAction(
                    "uie.multiaccess.ACTION_EXTERNAL_DISPLAY_CONNECTED");
                VideoLink.this.context.sendBroadcast(intent);
                Intent intentRemoteDisplayConnected = new Intent();
                intentRemoteDisplayConnected.setAction(
                    "uie.multiaccess.ACTION_REMOTE_DISPLAY_CONNECTED");
                VideoLink.this.context.sendBroadcast(
                        intentRemoteDisplayConnected);
            }

            @Override
            public void onClientDisconnected(RtpSender conn) {
                Intent intent = new Intent();
                intent.setAction(
                    "uie.multiaccess.ACTION_EXTERNAL_DISPLAY_DISCONNECTED");
                VideoLink.this.context.sendBroadcast(intent);
                Intent intentRemoteDisplayDisconnected = new Intent();
                intentRemoteDisplayDisconnected.setAction(
                    "uie.multiaccess.ACTION_REMOTE_DISPLAY_DISCONNECTED");
                VideoLink.this.context.sendBroadcast(
                        intentRemoteDisplayDisconnected);
            }

        }, new RtspServer.ReadyListener() {

            @Override public void onReady() {
                // The constructor parameter is captured here, so the server's readiness is
                // forwarded to the caller's callback if one was given.
                if (videoReadyCallback != null) {
                    videoReadyCallback.onReady();
                }
            }
        }
        );
    }

    @Override
    protected void finalize() throws Throwable {
        // Stops first so the encoder task no longer uses the codec when release() frees it; stop()
        // only logs a warning if the service was never started.
        LOG.info("VideoLink finalize");
        stop();
        release();
        super.finalize();
    }

    public static MediaCodec createAvcEncoder() {
        MediaCodec codec = null;
        // Returns null when no AVC encoder can be created; passing null to the constructor makes
        // setupEncoder try again itself.
        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (IOException ex) {
            LOG.warn("failed to prepare MediaCodec: ", ex);
        }
        return codec;
    }

    public VirtualDisplay getVirtualDisplay() {
        // Null before setup and after teardown.
        return virtualDisplay;
    }

    public void setActivity(Activity activity) {
        synchronized (this) {
            activityRef = new WeakReference<Activity>(activity);
        }
    }

    /**
     * Sets the video size.
     *
     * @param w video width
     * @param h video height
     */
    private void setSize(int w, int h) {
        width = w;
        height = h;
    }

    /** Checks and sets the streaming quality. */
    private void setQuality(int quality) {
        // Maps the quality code to a frame rate: 0 gives 24 fps, 1 gives 15 and 2 gives 30.
        switch (quality) {
        case 0: // default
            frameRate = 24;
            break;
        case 1: // low
            frameRate = 15;
            break;
        case 2: // high
            frameRate = 30;
            break;
        default:
            throw new InvalidParameterException(
                    "quality must be DEFAULT, LOW, or HIGH");
        }
    }

    /** Sets the display DPI. */
    private void setDpi(int dpi) {
        this.dpi = dpi;
    }

    /**
     * Starts the channel server, sets up capture and encoding and starts
     * the encoder task.
     *
     * @return Integer result code:<ul>
     *   <li><code>0</code>: success</li>
     *   <li><code>-1</code>: server start failed</li>
     *   <li><code>-2</code>: cannot setup codec</li>
     *   <li><code>-3</code>: internal error (already started)</li>
     * </ul>
     */
    public int start() {
        int result = 0;

        // The executor exists only between a successful start and stop, so a second start returns
        // -3 without touching the server.
        if (executor != null) {
            result = -3;
        } else {
            LOG.info("Starting Video Link service");

            // start video link server
            try {
                channelServer.start();
            } catch (IOException ex) {
                LOG.error("", ex);
                result = -1;
            }
            if (0 == result) { // server started
                // A setup failure has already torn down what it built; stopping the server here
                // leaves nothing running when -2 is returned. setup also fails if start follows
                // stop without release, because running is still true.
                if (!setup()) {
                    result = -2;
                    channelServer.stop();
                } else {
                    // create no-timeout long-running execution thread.
                    EncoderTask task = new EncoderTask();
                    // One dedicated thread, since EncoderTask loops until it is interrupted or the
                    // stream ends.
                    executor = Executors.newSingleThreadExecutor();
                    executor.submit(task);
                }
            }
        }

        return result;
    }

    /**
     * Stop the server, cancelling the executor task if it has been started
     * Do nothing if not running.
     * @return True if shut down
     */
    public boolean stop() {
        boolean stopped = false;
        // The capture thread is quit and joined first so nothing more is drawn into the encoder's
        // input surface while the encoder task is shutting down.
        if (null != executor) {
            LOG.info("Stopping Video Link service");
            if (captureThread != null) {
                captureThread.quit();
                try {
                    captureThread.join();
                } catch (InterruptedException ex) {
                }
                captureThread = null;
            }
            // shutdownNow interrupts EncoderTask, whose loop checks the interrupt flag on each
            // pass; the finally block clears the executor and stops the server even if the wait is
            // interrupted or times out.
            executor.shutdownNow();
            try {
                executor.awaitTermination(3, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
            } finally {
                executor = null;
                channelServer.stop();
                stopped = true;
            }
        } else {
            LOG.warn("server has not been started");
        }
        return stopped;
    }

    public void release() {
        // Safe to call after stop(); teardown skips each resource that is already null.
        LOG.info("Releasing resources of Video Link service");

        // release video
        teardown();
    }

    public void publish(String id) {
        channelServer.disconnectAddress(id);
    }

    public boolean addTransport(ServerTransport transport) {
        return channelServer.addTransport(transport);
    }

    public boolean removeTransport(ServerTransport transport) {
        return channelServer.removeTransport(transport);
    }

    public List<ServerTransport> getTransports() {
        return channelServer.getTransports();
    }

    private boolean setup() {
        boolean result = false;
        // running stays true after stop(), so this branch also catches a restart without an
        // intervening release().
        if (running) {
            LOG.warn("VideoLink setup called twice");
        } else {
            LOG.debug("VideoLink setup start");

            try {
                // Order matters: the SurfaceTexture must exist before the capture thread uses it,
                // and the encoder must be configured before createInputSurface is called and still
                // unstarted (EncoderTask starts it).
                setupGl();
                setupEncoder();

                windowSurface = new EglWindowSurface(
                        eglCore, encoder.createInputSurface(), true);

                // setup blocks until the capture thread has run its ready callback; by then its
                // handler exists, and getHandler() below would otherwise return null.
                final ConditionVariable ready = new ConditionVariable();
                captureThread = new CaptureThread(
                        eglCore, surfaceTexture,
                        textureId, windowSurface, textureProgram, width, height, frameRate,
                        new Runnable() {
                    @Override
                    public void run() {
                        ready.open();
                    }
                });
                captureThread.start();
                ready.block();

                // From API 21 the listener is called on the capture thread's handler; earlier, the
                // listener posts its work to that thread itself.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    surfaceTexture.setOnFrameAvailableListener(
                            captureThread, captureThread.getHandler());
                } else {
                    surfaceTexture.setOnFrameAvailableListener(captureThread);
                }

                // Route the virtual display into the capture surface.
                result = createVirtualDisplay(mediaProjection);
                running = true;
                result = true;
            } catch (RuntimeException ex) {
                // Any RuntimeException, including codec creation or configure failures rethrown by
                // setupEncoder, undoes the partial setup and leaves result false.
                LOG.error("VideoLink setup failed, ", ex);
                teardown();
            }
        }
        return result;
    }

    private void teardown() {
        LOG.debug("VideoLink teardown()");
        // Teardown runs roughly in reverse of setup: the frame source goes first, then the
        // listener, then the capture thread, so no callback or draw touches objects released
        // further down.
        releaseVirtualDisplay();

        if (surfaceTexture != null) {
            surfaceTexture.setOnFrameAvailableListener(null);
        }
        if (captureThread != null) {
            captureThread.quit();
            try {
                // Joined before windowSurface and the GL objects are released, because the capture
                // thread draws with them until its looper exits.
                captureThread.join();
            } catch (InterruptedException ex) {
            }

            captureThread = null;
        }
        if (windowSurface != null) {
            windowSurface.release();
            windowSurface = null;
        }
        // The window surface is released before the encoder because it wraps the encoder's input
        // surface.
        releaseEncoder();
        releaseGl();
        running = false;
    }

    private void setupGl() {
        // The offscreen surface is made current only so GL calls have a context while the texture
        // program and texture object are created on this thread.
        eglCore = new EglCore(null, 0);
        eglSurface = new EglOffscreenSurface(eglCore, 1, 1);
        eglSurface.makeCurrent();

        textureProgram = new TextureProgram(
                new TextureSpec(TextureSpec.TextureTarget.TEXTURE_EXT));
        textureId = textureProgram.createTextureObject();

        surfaceTexture = new SurfaceTexture(textureId);
        // Sizes the buffers the virtual display renders into to the video size.
        surfaceTexture.setDefaultBufferSize(width, height);
        surface = new Surface(surfaceTexture);

        // Detaches the context from this thread so the capture thread can make it current; an EGL
        // context can be current on only one thread at a time.
        eglCore.makeNothingCurrent();
    }

    private void releaseGl() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (textureProgram != null) {
            textureProgram.release(false);
            textureProgram = null;
        }
        // textureId is reset to -1 so it does not point at a texture that no longer exists.
        textureId = -1;
        if (eglSurface != null) {
            eglSurface.release();
            eglSurface = null;
        }
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
    }

    /** Configure the AVC Encoder. */
    private void setupEncoder() {
        // COLOR_FormatSurface makes the encoder take its input from the surface returned by
        // createInputSurface; the I-frame interval of 1 yields a sync frame every second, and CBR
        // is requested only where the key exists (API 21+).
        AppLog.debug("setupEncoder: bitrate=%d", bitrate);
        MediaFormat format =
            MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            format.setInteger(MediaFormat.KEY_BITRATE_MODE,
                    MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
        }

        try {
            if (encoder == null) {
                encoder = MediaCodec.createEncoderByType(
                        MediaFormat.MIMETYPE_VIDEO_AVC);
            }
            encoder.configure(
                    format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (IOException ex) {
            // Both failures are turned into RuntimeException so that setup's single catch tears
            // everything down.
            throw new RuntimeException("MediaCodec creation failed", ex);
        } catch (IllegalStateException ex) {
            throw new RuntimeException("MediaCodec configure failed", ex);
        }
    }

    /** Stop the AVC Encoder. */
    private void releaseEncoder() {
        if (encoder != null) {
            try {
                // EncoderTask has usually stopped the codec already; a second stop may throw
                // IllegalStateException, which is logged before release continues.
                encoder.stop();
            } catch (IllegalStateException ex) {
                LOG.warn("", ex);
            }
            encoder.release();
            encoder = null;
        }
    }

    /** Creates the virtual display that renders into the capture surface. */
    private boolean createVirtualDisplay(
            MediaProjection mediaProjection) {
        //-----------------------
        // Version 5.0 API 21 or above:
        // -----------------------
        // MediaProjection.createVirtualDisplay is available since API21 (Version 5.0)
        // passing surface to the createVirtualDisplay
        // that will provide raw video frames on the surface.

        if (mediaProjection != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // With a projection on API 21+, the display mirrors the screen into surface.
            virtualDisplay = mediaProjection.createVirtualDisplay(
                    "MyDisplay", width, height, dpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    surface, null, null);
        }

        // -----------------------
        // Version 4.4 compat(DisplayManager):
        // fallback for API 19 (Version 4.4)
        // -----------------------
        //
        if (virtualDisplay == null) {
            // If we could not create a virtual display yet
            DisplayManager dm =
                    (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            // Without a projection, on older devices, or if the projection returned null, a
            // presentation display is created through DisplayManager instead. The method returns
            // true at its only return; failures surface as exceptions caught by setup.
            virtualDisplay = dm.createVirtualDisplay(
                    "MyDisplay", width, height, dpi,
                    surface, DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
        }
        return true;
    }

    /** Stop VirtualDisplay */
    private void releaseVirtualDisplay() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
    }

    /**
     * Builds the stream parameters from the first config buffer's NAL units: type 7 (SPS) and type
     * 8 (PPS) are copied out, and if either type appears twice the later one wins. Returns null
     * when either is missing or the SPS cannot be parsed, so the caller can wait for another
     * config buffer.
     */
    private CodecParams extractCodecParams(List<NalUnit> units) {
        CodecParams params = null;
        try {
            params = new CodecParams();
            for (NalUnit u : units) {
                if (u.type == 7) {
                    params.sps = Arrays.copyOfRange(
                            u.data, u.offset, u.offset + u.length);
                    continue;
                }
                if (u.type == 8) {
                    params.pps = Arrays.copyOfRange(
                            u.data, u.offset, u.offset + u.length);
                    continue;
                }
            }

            if (params.sps != null) {
                // The SPS is parsed after its NAL header byte; the SDP keeps the whole NAL unit.
                ByteArrayInputStream bis = new ByteArrayInputStream(params.sps, 1, params.sps.length - 1);
                SeqParameterSet sps = SeqParameterSet.read(bis);
                // Width and height are in 16-pixel macroblocks minus one: 1280x720 gives 79 and
                // 44, so 16*80 = 1280 and 16*45 = 720, while a 1080-line stream reports 67 and
                // comes back as 1088.
                if (sps.pic_width_in_mbs_minus1 > 0
                        && sps.pic_height_in_map_units_minus1 > 0) {
                    // size is given in macroblocks of 16 pixels
                    params.width = 16 * (sps.pic_width_in_mbs_minus1 + 1);
                    params.height = 16 * (sps.pic_height_in_map_units_minus1 + 1);
                } else {
                    // fallback value
                    params.width = 16 * ((width + 15) / 16); // round up to a multiple of 16
                    params.height = 16 * ((height + 15) / 16);
                }
                // propagate the remaining:
                params.profileIdc = sps.profile_idc;
                // second byte of the SPS, after the NAL header byte
                if (params.sps.length >= 3) {
                    // Index 0 is the NAL header and index 1 is profile_idc, so index 2 is the
                    // constraint-flag byte; it is masked to get an unsigned value.
                    params.profileCompatibility = 0xFF & params.sps[2];
                } else {
                    params.profileCompatibility = 0;
                }
                params.levelIdc = sps.level_idc;
            }

            params.bitrate = bitrate;

            if (params.sps == null || params.pps == null) {
                params = null;
            }
        } catch (IOException ex) {
            LOG.error("", ex);
            params = null;
        }
        return params;
    }

    /** Flags that the encoder should emit a key frame. */
    private void requestKeyFrame() {
        // Only sets the flag; EncoderTask sends the request on its next loop pass.
        keyFrameRequested = true;
    }

    /**
     * Runs on the executor thread and is the only code that drains the encoder's output while the
     * service is running.
     */
    private final class EncoderTask implements Runnable {

        public EncoderTask() {
        }

        @Override
        public void run() {
            // Single reusable copy buffer, starting at BUFFER_SIZE (262144 bytes) and replaced by
            // a larger one when an output buffer needs more.
            boolean outputStarted = false;
            byte[] input = new byte[BUFFER_SIZE];
            boolean encoderDone = false;
            LOG.info("Starting Video Encoder service");
            try {
                encoder.start();
                List<NalUnit> units = new ArrayList<>();
                ByteBuffer[] outBuffers = null;
                // <Android 21
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    // Before API 21 output buffers come from an array fetched once here and
                    // refreshed on INFO_OUTPUT_BUFFERS_CHANGED.
                    outBuffers = encoder.getOutputBuffers();
                }
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                /* Encoder first pushes out config info (SPS, PPS), then
                 * the frames.
                 */
                while (!encoderDone && !Thread.interrupted()) {
                    // Request a key frame
                    if (keyFrameRequested) {
                        LOG.info("Requesting a key frame");
                        // A sync-frame request takes effect on the running encoder; the flag is
                        // cleared only after setParameters returns.
                        Bundle param = new Bundle();
                        // This is the standardized parameter:
                        param.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                        encoder.setParameters(param);
                        keyFrameRequested = false;
                    }
                    // Wait up to one frame interval for output
                    int outBufferIndex = encoder.dequeueOutputBuffer(
                            bufferInfo, 1000000 / frameRate);
                    // The dequeue waits up to 1000000 / frameRate microseconds, e.g. 41666 at 24
                    // fps, so while idle the loop re-checks the interrupt flag about once a frame;
                    // negative results are status codes handled further down.
                    if (outBufferIndex >= 0) {
                        ByteBuffer buffer;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            buffer = encoder.getOutputBuffer(outBufferIndex);
                        } else if (outBuffers != null) {
                            buffer = outBuffers[outBufferIndex];
                            if (buffer != null && bufferInfo.size > 0) {
                                // Before API 21 position and limit have to be set by hand from
                                // bufferInfo so that remaining() covers exactly the encoded bytes.
                                buffer.position(bufferInfo.offset);
                                buffer.limit(bufferInfo.offset + bufferInfo.size);
                            }
                        } else {
                            break;
                        }
                        if (buffer.remaining() > input.length) {
                            input = new byte[buffer.remaining()];
                        }
                        // mark/reset restore the position after the bulk get, so
                        // buffer.remaining() still gives the byte count when the wrapper is built.
                        buffer.mark();
                        buffer.get(input, 0, buffer.remaining());
                        buffer.reset();
                        // The wrapper is limited to this buffer's byte count, so bytes left in the
                        // reused array from a larger earlier buffer are never scanned.
                        ByteBuffer wrapped = ByteBuffer.wrap(
                                input, 0, buffer.remaining());
                        // Collects every NAL unit in the buffer; findNalUnit returns null when
                        // none are left.
                        while (true) {
                            NalUnit u = NalScanner.findNalUnit(wrapped);
                            if (u == null) {
                                break;
                            }
                            units.add(u);
                        }

                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            // The first config info (SPS, PPS) sets the encoding
                            // params and notifies the ready callback
                            if (!outputStarted) {
                                CodecParams params = extractCodecParams(units);
                                if (params == null) {
                                    LOG.error("Cannot retrieve encoding params "
                                            + "from codec config info");
                                } else {
                                    channelServer.setEncoderParams(params);
                                    outputStarted = true;
                                    if (encoderReadyCallback != null) {
                                        encoderReadyCallback.onReady();
                                    }
                                }
                            } else {
                                LOG.info(
                                        "Received another codec config info, ignoring.");
                            }
                        } else {
                            // presentationTimeUs is in microseconds and the server takes seconds,
                            // e.g. 2500000 becomes 2.5.
                            double timestamp =
                                    bufferInfo.presentationTimeUs / 1e6;
                            channelServer.pushFrames(units, timestamp);
                        }

                        // Units are cleared after every output buffer, so each push or parameter
                        // extraction sees only that buffer's units.
                        units.clear();

                        if (0 != (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM)) {
                            LOG.debug("End of input streaming");
                            encoderDone = true;
                        }

                        // Returns the buffer to the codec; false because the output is read as
                        // bytes, not rendered to a surface.
                        encoder.releaseOutputBuffer(outBufferIndex, false);
                    } else if (outBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            outBuffers = encoder.getOutputBuffers();
                        }
                    } else if (outBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // A format change is expected once, before any config buffer; a later one
                        // ends the task, and the finally block still stops the encoder.
                        if (outputStarted) {
                            // should never happen
                            LOG.warn("video format changed twice");
                            return;
                        }
                    }
                }
            } catch (Exception ex) {
                LOG.error("", ex);
                // Any failure is reported to the caller on the main thread through the main
                // looper, rather than on this executor thread.
                if (errorCallback != null) {
                    new Handler(Looper.getMainLooper()).post(errorCallback);
                }
            } finally {
                LOG.debug("Shutting down Video Encoder service");
                // The codec is stopped here on every exit path, including interruption by stop().
                try {
                    // The codec is only stopped here. Releasing it is left to teardown via
                    // release().
                    encoder.stop();
                } catch (IllegalStateException ex) {
                    LOG.warn("", ex);
                }

                LOG.info("Video Encoder service stopped");
            }

        }
    }

    /**
     * Owns the EGL context while it runs. It latches each new virtual-display frame into the
     * texture and redraws the latest one into the encoder surface at a fixed pace. All of its GL
     * work runs on its own looper thread.
     */
    private final class CaptureThread extends Thread
    implements SurfaceTexture.OnFrameAvailableListener {
        private Handler handler;

        private long frameIntervalNs;
        private long nextFrameNs;
        private long startTimeNs;
        private boolean awaitingFirstFrame;

        private int viewWidth;
        private int viewHeight;
        /**
         * Texture transform filled by updateSurface and used by drawFrame; both run on this
         * thread.
         */
        private float[] texMatrix = new float[16];

        private Runnable readyRunnable;

        private EglCore eglCore;
        private int textureId;
        private SurfaceTexture surfaceTexture;
        private EglWindowSurface eglWindow;
        private TextureProgram program;

        public CaptureThread(
                EglCore e, SurfaceTexture t, int tex, EglWindowSurface w,
                TextureProgram p, int vw, int vh, float frameRate,
                Runnable onReady) {
            eglCore = e;
            surfaceTexture = t;
            textureId = tex;
            eglWindow = w;
            program = p;
            viewWidth = vw;
            viewHeight = vh;
            // Nanoseconds per frame, e.g. 1e9 / 30 gives 33333333 at 30 fps.
            frameIntervalNs = (long) (1000000000.0f / frameRate);
            readyRunnable = onReady;
        }

        @Override public void run() {
            Looper.prepare();
            // Created after Looper.prepare, so the handler belongs to this thread's looper.
            // Message 1 paces drawing, 2 latches a new frame and -1 stops the thread.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                    case 1:
                        long nowNs = System.nanoTime();
                        // A frame is drawn once now is within 1 ms of its due time. If the thread
                        // has fallen behind, each following message draws and advances by one
                        // interval until nextFrameNs passes now again.
                        if (nowNs > nextFrameNs - 1000000) {
                            drawFrame(nowNs);
                            nextFrameNs += frameIntervalNs;
                        }
                        // poll coarsely while the next frame is far off
                        if ((nextFrameNs - 1000000 - nowNs) > 16000000L) {
                            // Coarse 10 ms polling while more than 16 ms remain before the 1 ms
                            // early window, e.g. 30 ms ahead; closer than that it polls every 1 ms
                            // so the frame is not late.
                            handler.sendMessageDelayed(
                                    handler.obtainMessage(1), 10);
                        } else {
                            handler.sendMessageDelayed(
                                    handler.obtainMessage(1), 1);
                        }
                        break;
                    case 2:
                        updateSurface();
                        break;
                    case -1:
                        // The pending pacing messages are removed first; otherwise message 1 would
                        // keep re-posting itself while the looper quits.
                        removeCallbacksAndMessages(null);
                        Looper looper = Looper.myLooper();
                        if (looper != null) {
                            looper.quit();
                        }
                        break;
                    default:
                        break;
                    }
                }
            };
            // -1 marks that no frame has been drawn yet; drawFrame sets the time base on its first
            // call.
            startTimeNs = -1;
            awaitingFirstFrame = true;

            if (readyRunnable != null) {
                // Runs only after the handler exists, which is what setup waits for before
                // registering the frame listener.
                readyRunnable.run();
            }
            LOG.debug("Starting Capture thread");
            Looper.loop();
            LOG.debug("Stopping Capture thread");

            // Releases the context from this thread once the loop ends, so teardown can free the
            // EGL objects.
            eglCore.makeNothingCurrent();
        }

        public Handler getHandler() {
            return handler;
        }

        /**
         * Does nothing if run has not yet created the handler; otherwise the -1 message ends the
         * loop and lets the thread finish, which is what stop and teardown then join on.
         */
        public void quit() {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(-1));
            }
        }

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // From API 21 this callback already runs on this thread's handler, so the texture is
            // updated directly; earlier it is posted as message 2 so the GL calls run where the
            // context is current.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                updateSurface();
            } else {
                handler.sendMessage(handler.obtainMessage(2));
            }
            // The first frame starts the pacing loop by scheduling message 1 now; after that,
            // message 1 keeps scheduling itself.
            if (awaitingFirstFrame) {
                awaitingFirstFrame = false;
                nextFrameNs = System.nanoTime();
                handler.sendMessage(handler.obtainMessage(1));
            }
        }

        private void updateSurface() {
            try {
                // If the context cannot be made current, the frame is skipped, not latched.
                eglWindow.makeCurrent();
            } catch (RuntimeException ex) {
                LOG.warn("Runtime exception in updateSurface: " + ex);
                return;
            }
            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // updateTexImage latches the newest frame from the virtual display and needs a current
            // context; its transform is saved for the next drawFrame.
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(texMatrix);
        }

        private void drawFrame(long timeNs) {
            // Presentation times are relative to the first drawn frame, so the first frame is
            // stamped 0 and the next one, 30 fps later, is stamped about 33333333 ns.
            if (startTimeNs < 0) {
                startTimeNs = timeNs;
            }
            try {
                eglWindow.makeCurrent();
                GLES20.glViewport(0, 0, viewWidth, viewHeight);
                program.drawFrame(textureId, texMatrix);
            } catch (RuntimeException ex) {
                LOG.warn("Runtime exception in drawImage: " + ex);
                return;
            }
            // The timestamp is set before swapBuffers so the encoder receives this frame with its
            // presentation time.
            eglWindow.setPresentationTime(timeNs - startTimeNs);
            eglWindow.swapBuffers();
        }
    }

}
