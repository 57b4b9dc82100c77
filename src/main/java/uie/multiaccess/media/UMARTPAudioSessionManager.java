/*
 * Runs several RTP audio sessions on one UMARTPAudioStreamManager and ties audio ducking on the
 * owner service to their lifetime. requestAudioDucking() interrupts the current session before
 * ducking. newSession() opens a session, and the rtpSend methods target the most recently started
 * one. The stream manager reports each session's state to a listener; when a session ends its ID
 * leaves sessionIds, and once the list is empty ducking is stopped through the owner service. The
 * service is either given directly or looked up once through the presentation.
 */
package uie.multiaccess.media;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import uie.multiaccess.app.UMAPresentation;
import uie.multiaccess.app.UMAProjectorService;
import uie.multiaccess.util.AppLog;

/**
 * The UMARTPAudioSessionManager class allows playing multiple RTP sessions
 * concurrently while handling the ducking of audio on the UMA Android device
 * by itself.
 */
public class UMARTPAudioSessionManager {
    /**
     * A handler for pending audio with callback to {@link #playPendingAudio()}
     */
    public interface PendingAudioHandler {
        /**
         * Called by {@link #requestAudioDucking} when a session is already active.
         */
        void playPendingAudio();
    }

    /**
     * Sentinel for "no current session". sessionId returns to it when every session has ended or
     * the transport has reset.
     */
    private final int invalidSessionId = -1;

    /** Weak referenceto the owner presentation */
    private WeakReference<UMAPresentation> presentationRef;
    /** Weak reference to owner service */
    private WeakReference<UMAProjectorService> serviceRef;
    /** Context to be used with RTP audio operations */
    private Context context;
    /** The reference to {@link UMARTPAudioStreamManager} */
    private UMARTPAudioStreamManager streamManager;
    /** Session Ids of RTP audio streams */
    private List<Integer> sessionIds;
    /** Last session id used */
    private int sessionId;
    /**
     * Set by stopCurrentSession() and read when a session reports an interruption. Only a
     * requested stop lets that interruption end ducking; an interruption from
     * requestAudioDucking() leaves ducking on for the next session.
     */
    private boolean stopRequested = false;
    /** Audio ducking response listener */
    private UMAProjectorService.AudioDuckingResponseListener duckingListener;
    /**
     * Held around the owner service's start and stop ducking calls, which may come from the
     * caller's thread or from a session's worker thread.
     */
    private final Lock sessionLock = new ReentrantLock();

    public UMARTPAudioSessionManager(Context context, UMAPresentation presentation) {
        this.context = context;
        this.presentationRef = new WeakReference<UMAPresentation>(presentation);
        // Both constructors start the stream manager at once, so a session can be opened right
        // after construction.
        streamManager = UMARTPAudioStreamManager.createInstance(context);
        streamManager.start();
        sessionIds = new ArrayList<Integer>();
        sessionId = invalidSessionId;
    }

    public UMARTPAudioSessionManager(Context context, UMAProjectorService service) {
        this.context = context;
        this.serviceRef = new WeakReference<UMAProjectorService>(service);
        streamManager = UMARTPAudioStreamManager.createInstance(context);
        streamManager.start();
        sessionIds = new ArrayList<Integer>();
        sessionId = invalidSessionId;
    }

    /**
     * Requests audio ducking from the {@link UMAProjectorService} after interrupting the current session.
     * If a session is already active, {@link PendingAudioHandler#playPendingAudio()} will be called
     * on the {@link PendingAudioHandler} instead of requesting the ducking again.
     *
     * @param listener an object implementing the callback interface.
     * @param pendingAudioHandler an object that implements {@link PendingAudioHandler} to be
     *                            notified of a pre-existing session
     */
    public void requestAudioDucking(UMAProjectorService.AudioDuckingResponseListener listener, PendingAudioHandler pendingAudioHandler){
        // Stored first because the session callbacks later report unducking or stop ducking
        // through this listener.
        duckingListener = listener;

        interruptSession();

        // With a handler and a live session, the handler is told to play its audio instead.
        // Ducking stays as it is, since an interruption alone does not end it.
        if (pendingAudioHandler != null && sessionId != invalidSessionId) {
            pendingAudioHandler.playPendingAudio();
        } else {
            // Without a reachable owner service, no ducking is requested and the listener is never
            // called.
            if (ownerServiceRef() != null && ownerServiceRef().get() != null) {
                sessionLock.lock();
                AppLog.debug("startAudioDucking ");
                ownerServiceRef().get().startAudioDucking(listener);
                sessionLock.unlock();
            }
        }
    }

    /**
     * Resolves the service from the presentation on first use and caches it in serviceRef. Returns
     * null when neither owner is set.
     */
    private WeakReference<UMAProjectorService> ownerServiceRef(){
        if (serviceRef != null)
            return serviceRef;
        else{
            if (this.presentationRef != null)
                this.serviceRef = this.presentationRef.get().getOwnerServiceRef();
            return this.serviceRef;
        }
    }

    /**
     * Stop the current audio session
     */
    public void stopCurrentSession() {
        // The flag is set before the interrupt so the interruption callback sees the stop as
        // requested and stops ducking if no other session remains.
        stopRequested = true;

        interruptSession();
    }

    public void stopStreamManager() {
        if (streamManager != null) {
            // Clearing the field makes a second call do nothing.
            streamManager.stop();
            streamManager = null;
        }
    }

    private void interruptSession() {
        // Without a started session there is nothing to interrupt.
        if (sessionId != invalidSessionId) {
            streamManager.rtpInterruptSession(sessionId);
        }
    }

    /**
     * Creates a new RTP audio session. The current streams will continue uninterrupted.
     */
    public void newSession() {
        // Starting the session and adding its ID happen under the sessionIds lock. Worker threads
        // take the same lock, so they find the ID listed before they remove it.
        synchronized (sessionIds) {
            int startedSessionId = sessionId = streamManager.rtpStartSession(new UMARTPAudioStreamManager.UMARTPAudioSenderStatusListener() {
                @Override
                public void statusUpdate(final int sessionId, final UMARTPAudioStreamManager.UMARTPAudioSenderState state) {
                    AppLog.debug("RTP Session " + sessionId + " status: " + state);
                    // A transport reset drops every session at once and reports unducking as
                    // failed, without calling stopAudioDucking.
                    if (state.compareTo(UMARTPAudioStreamManager.UMARTPAudioSenderState.DATA_TRANSPORT_RESET) == 0) {
                        sessionIds.removeAll(sessionIds);
                        UMARTPAudioSessionManager.this.sessionId = invalidSessionId;
                        stopRequested = false;
                        if (duckingListener != null)
                            duckingListener.unduckingResult(UMAProjectorService.AudioDuckingResponseListener.DuckingResult.FAILURE);
                    } else if (state.compareTo(UMARTPAudioStreamManager.UMARTPAudioSenderState.DATA_TRANSFER_END) >= 0) {
                        // The wait below may be slow, so it runs on its own thread.
                        (new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // States declared at or after DATA_TRANSFER_END in enum order mean
                                // the session is over. An interruption that was not a requested
                                // stop only drops its ID and keeps ducking.
                                if (state.compareTo(UMARTPAudioStreamManager.UMARTPAudioSenderState.DATA_TRANSFER_INTERRUPTED) == 0) {
                                    synchronized (sessionIds) {
                                        sessionIds.remove(new Integer(sessionId));
                                    }
                                    if (!stopRequested)
                                        return;
                                    else
                                        stopRequested = false;
                                } else {
                                    // Short delay when the stream ends on its own, before ducking is stopped
                                    try {
                                        // When a session ends on its own, the thread waits one
                                        // second before checking whether ducking can stop.
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        AppLog.debug("interrupted while waiting for RTP receiver to finish");
                                    }
                                }
                                // Once this is ready to close, re-check the session-ids
                                synchronized (sessionIds) {
                                    // new Integer selects remove(Object) rather than remove(int
                                    // index). Removing an ID that the interruption branch already
                                    // removed changes nothing.
                                    sessionIds.remove(new Integer(sessionId));
                                    // Ducking stops only when the last session ends. With two
                                    // sessions running, the first one's end leaves ducking on.
                                    if (sessionIds.isEmpty()) {
                                        AppLog.debug("stopAudioDucking " + UMARTPAudioSessionManager.this.sessionId);
                                        UMARTPAudioSessionManager.this.sessionId = invalidSessionId;
                                        stopRequested = false;
                                        if (ownerServiceRef() != null && ownerServiceRef().get() != null) {
                                            sessionLock.lock();
                                            ownerServiceRef().get().stopAudioDucking(duckingListener);
                                            sessionLock.unlock();
                                        }
                                    }
                                }
                            }
                        })).start();
                    }
                }
            });
            sessionIds.add(startedSessionId);
        }
    }

    /**
     * Try to send a raw audio resource to the RTP audio stream. Works only in an active session.
     * Consult the implementation of {@link UMARTPAudioStreamManager#rtpSendRawResource(int, String, int)}
     *
     * @param rawName Name of the file
     * @param mimeType Mime type of the file
     * @throws UMARTPAudioSenderException
     */
    public void rtpSendRawResource(String rawName, int mimeType) throws UMARTPAudioSenderException {
        // All send methods target the latest started session. Once every session has ended,
        // sessionId is -1 and that value is passed on unchanged.
        streamManager.rtpSendRawResource(sessionId, rawName, mimeType);
    }

    /**
     * Try to send a raw audio resource to the RTP audio stream. Works only in an active session.
     * Consult the implementation of {@link UMARTPAudioStreamManager#rtpSendRawResource(int, int, int)}
     *
     * @param resourceId ID of the raw resource
     * @param mimeType The mime type of the file
     */
    public void rtpSendRawResource(Integer resourceId, int mimeType) throws UMARTPAudioSenderException {
        streamManager.rtpSendRawResource(sessionId, resourceId, mimeType);
    }

    /**
     * Try to send a raw audio resource to the RTP audio stream. Works only in an active session.
     * Consult the implementation of {@link UMARTPAudioStreamManager#rtpSendAsset(int, String, int)}
     *
     * @param assetFilename Name of the file
     * @param mimeType Mime type of the file
     */
    public void rtpSendAsset(String assetFilename, int mimeType) throws UMARTPAudioSenderException {
        streamManager.rtpSendAsset(sessionId, assetFilename, mimeType);
    }

    /**
     * Try to play a audio resource that's defined as a URI. Works only in an active session.
     * Consult the implementation of {@link UMARTPAudioStreamManager#rtpSendURI(int, String, int)}
     * for more info.
     *
     * @param uriString The string of the URI
     * @param mimeType The mime type of the file
     */
    public void rtpSendURI(String uriString, int mimeType) throws UMARTPAudioSenderException {
        streamManager.rtpSendURI(sessionId, uriString, mimeType);
    }

    /**
     * Try to send a raw audio bytes to the RTP audio stream. Works only in an active session.
     * Consult the implementation of {@link UMARTPAudioStreamManager#rtpSend(int, ByteBuffer, int, boolean)}
     *
     * @param audioBuffer The byte buffer containing audio data
     * @param mimeType The mime type of the file
     * @param lastBytes Whether the buffer holds the last bytes of the stream
     */
    public void rtpSend(ByteBuffer audioBuffer, int mimeType, boolean lastBytes) throws UMARTPAudioSenderException {
        streamManager.rtpSend(sessionId, audioBuffer, mimeType, lastBytes);
    }
}
