package uie.multiaccess.channel.rtp;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.SparseArray;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

import uie.multiaccess.channel.transport.NetconnSocket;
import uie.multiaccess.channel.transport.UdpSocketAdapter;
import uie.multiaccess.media.UMARTPAudioSenderException;
import uie.multiaccess.media.UMARTPAudioStreamManager.ErrorReasonCode;
import uie.multiaccess.media.UMARTPAudioStreamManager.UMARTPAudioSenderState;
import uie.multiaccess.media.UMARTPAudioStreamManager.UMARTPAudioSenderStatusListener;
import uie.multiaccess.util.AppLog;
import uie.multiaccess.util.WavHeaderSkipper;

import static uie.multiaccess.media.UMARTPAudioStreamManager.ErrorReasonCode.FILE_STREAM_NOT_APPENDABLE;
import static uie.multiaccess.media.UMARTPAudioStreamManager.ErrorReasonCode.SENDER_STOPPED;
import static uie.multiaccess.media.UMARTPAudioStreamManager.ErrorReasonCode.STREAM_FINISHED;
import static uie.multiaccess.media.UMARTPAudioStreamManager.UMARTPAudioSenderState.DATA_TRANSFERRING;
import static uie.multiaccess.media.UMARTPAudioStreamManager.UMARTPAudioSenderState.DATA_TRANSFER_BEGIN;
import static uie.multiaccess.media.UMARTPAudioStreamManager.UMARTPAudioSenderState.DATA_TRANSFER_END;
import static uie.multiaccess.media.UMARTPAudioStreamManager.UMARTPAudioSenderState.DATA_TRANSFER_INTERRUPTED;
import static uie.multiaccess.media.UMARTPAudioStreamManager.UMARTPAudioSenderState.DATA_TRANSPORT_RESET;
import static uie.multiaccess.media.UMARTPAudioStreamManager.UMARTPAudioSenderState.ERROR;
import static uie.multiaccess.media.UMARTPAudioStreamManager.UMARTPAudioSenderState.NONE;

/**
 * This class contains the sending side implementation of the RTP payload
 * for WAV Audio.
 * Sessions are established, then payload packets, each starting with
 * an RTP header, are sent.
 *
 */
public class RtpSender
{
    ////////////////////////////////////
    //
    //  Private variables
    //
    ////////////////////////////////////
    private InetAddress remoteAddress = null;
    private int remotePort = 0;
    private boolean useNetconn = false;
    private int currentSessionId  = 0;
    private int queuedBytes = 0;
    private int queuedItems = 0;
    private Session lastSession = null;

    // Session arrays
    private final SparseArray<Session> sessions = new SparseArray<Session>();
    private final SparseArray<UMARTPAudioSenderState> finishedStates =
            new SparseArray<UMARTPAudioSenderState>();
    private Random sessionIdRandom = new Random();
    private Random ssrcRandom = new Random();
    private Random sequenceRandom = new Random();
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private final LinkedBlockingQueue<DatagramPacket> packetQueue =
            new LinkedBlockingQueue<DatagramPacket>();

    ////////////////////////////////////
    //
    //  Static fields.
    //
    ////////////////////////////////////

    /** Logger for this class. */
    private static final Logger log = AppLog.getLoggerFor("UMA/RTP");

    /**
     * This method is invoked when the server is no longer being used
     *
     */
    public void shutdown()
    {
        if (executor != null)
        {
            // if the session hasn't been closed, make sure to do so
            if (currentSessionId > 0)
            {
                Session session = sessions.get(currentSessionId);

                // compareTo relies on the declaration order of the state enum. Any state before
                // DATA_TRANSFER_END counts as still in progress and is interrupted.
                if ((session != null) &&
                    (session.state.compareTo(DATA_TRANSFER_END) < 0))
                {
                    interruptSession(currentSessionId);
                }
            }

            // shutdownNow interrupts a running packet builder. Setting executor to null makes
            // every later call throw SENDER_STOPPED.
            executor.shutdownNow();

            executor = null;
        }
    }

    /**
     * Call this method to open a UDP port and establish a session with a
     * RTP Client
     *
     * @return A session identifier. If positive, use the session ID as the
     *         identifier for the started session.  If zero or negative, then
     *         the session failed to establish.
     *
     */
    public int startSession(InetAddress remoteAddress, int remotePort, boolean useNetconn, UMARTPAudioSenderStatusListener listener)
            throws UMARTPAudioSenderException
    {
        if (executor == null)
        {
            throw new UMARTPAudioSenderException("Server has been shut down", SENDER_STOPPED);
        }

        // Close out the current session if one is in progress
        if (currentSessionId > 0)
        {
            Session session = sessions.get(currentSessionId);

            if ((session != null) &&
                (session.state.compareTo(DATA_TRANSFER_END) < 0))
            {
                interruptSession(currentSessionId);
            }
        }

        this.remoteAddress = remoteAddress;
        this.remotePort = remotePort;
        // These are shared by all sessions. PacketSender reads them when it sends, so a new
        // session changes the destination used by any older sender still running.
        this.useNetconn = useNetconn;

        UdpSocketAdapter session = null;
        int sessionId = -1;

        try
        {
            if (!useNetconn)
            {
                session = new UdpSocketAdapter(new DatagramSocket());
            }
            else
            {
                session = new UdpSocketAdapter(new NetconnSocket(NetconnSocket.SocketType.UDP));
                // A Netconn socket is connected here, so sendPacket does not set an address on its
                // packets.
                session.connect(remoteAddress, remotePort);
            }
            // This gives an ID in 1..Integer.MAX_VALUE, so a successful session is always
            // positive. A socket failure leaves -1.
            sessionId = sessionIdRandom.nextInt(Integer.MAX_VALUE) + 1;
        }
        catch (IOException ex)
        {
            log.info("", ex);
        }

        // A new session starts in NONE and active. Every send method requires NONE before it will
        // start streaming.
        if (sessionId > 0)
        {
            Session s = new Session();

            s.socket = session;
            s.sessionId = sessionId;
            s.state = NONE;
            s.listener = listener;
            s.setActive(true);
            s.setLastChunk(false);

            synchronized(sessions)
            {
                sessions.put(sessionId, s);
            }

            currentSessionId = sessionId;
        }

        return sessionId;
    }

    /**
     * Call this method to close the UDP port to a RTP client
     *
     * @param sessionId The session identifier of the session. This should match
     *                  the current active session ID.
     *
     */
    public void closeSession(int sessionId)
    {
        Session session;

        synchronized(sessions)
        {
            session = sessions.get(sessionId);
        }

        if ((session != null) && (session.socket != null))
        {
            // save the state of this one session so it can still be queried
            synchronized(finishedStates)
            {
                finishedStates.put(session.sessionId, session.state);
            }

            synchronized(sessions)
            {
                sessions.remove(sessionId);
            }

            try
            {
                session.socket.close();
            }
            catch (IOException ex)
            {
                // ignore close failures
            }

            if (currentSessionId == sessionId)
            {
                currentSessionId = 0;
            }
        }
    }

    /**
     * Sets this audio server thread's state to a new state, and if a listener
     * is registered, notifies the listener of the new state
     *
     * @param session Session for which to change state
     * @param newState The new state
     *
     */
    private void setSessionState(Session session, UMARTPAudioSenderState newState)
    {
        UMARTPAudioSenderStatusListener l = session.listener;

        session.state = newState;

        if (l != null)
        {
            l.statusUpdate(session.sessionId, session.state);
        }
    }

    /**
     * Checks the current state of this audio server
     *
     * @param sessionId Identifier of the session from which to get state
     * @return Current state of this audio server
     *
     */
    public UMARTPAudioSenderState getSessionState(int sessionId)
    {
        Session session;

        synchronized(sessions)
        {
            session = sessions.get(sessionId);
        }

        UMARTPAudioSenderState state;

        if (session != null)
        {
            state = session.state;
        }
        else
        {
            // not found; see if it is in the finishedStates array
            synchronized(finishedStates)
            {
                // A finished state can be read only once, because it is removed below. Any later
                // query, or an unknown ID, reports DATA_TRANSFER_END.
                state = finishedStates.get(sessionId);
            }

            if (state != null)
            {
                // the entry was found so remove it from the map
                synchronized(finishedStates)
                {
                    finishedStates.remove(sessionId);
                }
            }
            else
            {
                // unknown session; report it as finished
                state = DATA_TRANSFER_END;
            }
        }

        return state;
    }

    /**
     * Interrupts a session
     *
     * @param sessionId Identifier of the session to interrupt
     *
     */
    public void interruptSession(int sessionId)
    {
        Session session;

        synchronized(sessions)
        {
            session = sessions.get(sessionId);
        }

        // Sessions that have already reached DATA_TRANSFER_END or a later state are left
        // untouched.
        if ((session != null) && (session.state.compareTo(DATA_TRANSFER_END) < 0) )
        {
            session.setActive(false);

            setSessionState(session, DATA_TRANSFER_INTERRUPTED);
        }
    }

    /**
     * Resets a session's data transport
     *
     */
    public void resetSession()
    {
        synchronized(sessions)
        {
            // closeSession takes the sessions lock again. Java monitors are reentrant, so that
            // nested lock does not block here.
            Session session = sessions.get(currentSessionId);

            if (session != null)
            {
                AppLog.debug("resetSession sessionId=%d", currentSessionId);

                session.setActive(false);

                setSessionState(session, DATA_TRANSPORT_RESET);

                closeSession(currentSessionId);

                currentSessionId = 0;
            }
        }
    }

    /**
     * Initiates the start of streaming. This method builds packets in a separate thread.
     *
     * @param sessionId Identifier of the session; must match the session ID generated by
     *                  the startSession() method
     * @param buf Buffer containing the audio data
     * @param payloadType Type of payload
     * @param lastChunk Indicates that this is the last chunk and no further data buffers
     *                  will be appended.
     *
     */
    public void appendBuffer(int sessionId, ByteBuffer buf, int payloadType,
                             boolean lastChunk)
        throws UMARTPAudioSenderException
    {
        if (executor == null)
        {
            throw new UMARTPAudioSenderException("Server has been shut down", SENDER_STOPPED);
        }

        Session session;

        // Reusing the cached session skips the locked lookup when one caller appends many chunks.
        // The cache is cleared on the last chunk.
        if ((lastSession != null) && (sessionId == lastSession.sessionId))
        {
            session = lastSession;
        }
        else
        {
            synchronized(sessions)
            {
                session = sessions.get(sessionId);
            }

            lastSession = session;
        }

        if ((session != null) && (session.socket != null))
        {
            // Streams that come from a file, resource or asset set sourceName, and they cannot be
            // appended to after they start.
            if ((session.state != NONE) && (session.sourceName != null))
            {
                String msg = "Stream already started from non-byte source";
                ErrorReasonCode reason = FILE_STREAM_NOT_APPENDABLE;

                throw new UMARTPAudioSenderException(msg, reason);
            }
            else if (session.state.compareTo(DATA_TRANSFERRING) > 0)
            {
                String msg = "Stream already stopped";
                ErrorReasonCode reason = STREAM_FINISHED;

                throw new UMARTPAudioSenderException(msg, reason);
            }
            else if (!lastChunk || (buf != null))
            {
                // Every appended buffer is checked for a WAV header. When one is found, the
                // position moves past it so only sample data is sent.
                int dataOffset = WavHeaderSkipper.findDataOffset(buf);

                if (dataOffset > 0)
                {
                    ((Buffer) buf).position(dataOffset);
                }

                enqueueBuffer(session, buf, payloadType);
            }

            // The builder reads this flag after each poll, so it must be set after the final
            // buffer is queued. Otherwise the builder could stop before that data arrives.
            session.setLastChunk(lastChunk);

            // clear the entry for the cached session since it's about to be
            // removed from the session maps
            if (lastChunk)
            {
                lastSession = null;
            }
        }
    }

    private void enqueueBuffer(final Session session, ByteBuffer buf, int payloadType)
    {
        if (session.queue != null)
        {
            queuedItems++;
            // These counters cover the whole sender, not one session, and they are only used for
            // trace logging.
            queuedBytes += buf.remaining();

            log.trace("    already started packet builder thread, just adding bytes to queue");

            // There is a queue present, so let's add the bytes to the queue.
            boolean waitForQueue = true;

            // put on an unbounded queue is retried after an interrupt so the buffer is never lost.
            while (waitForQueue)
            {
                try
                {
                    // Add to our queue which should wake up the writer
                    session.queue.put(buf);

                    // Reset the loop
                    waitForQueue = false;
                }
                catch (InterruptedException ex)
                {
                    // interrupted while waiting; try again
                    log.trace(ex.getMessage());
                    log.trace("", ex);
                }
            }
        }
        else
        {
            queuedItems = 1;
            queuedBytes = buf.remaining();

            log.trace("    haven't started packet builder thread so start it and add bytes to queue");

            // There is no queue yet. Create one and queue the first buffer.
            setSessionState(session, DATA_TRANSFER_BEGIN);
            session.queue = new LinkedBlockingQueue<ByteBuffer>();
            session.queue.offer(buf);

            // start the sending process; this will continue until we have
            // no more work to do
            executor.submit(new Runnable() {
                public void run()
                {
                    try
                    {
                        runPacketBuilder(session);
                    }
                    catch (Throwable th)
                    {
                        log.trace("Unexpected problem ");
                        log.trace("", th);
                    }
                    finally
                    {
                        // clear out the data queue already
                        session.queue.clear();
                    }
                }
            });
        }
    }


    /**
     * File to be sent to the client. The file is sent on a separate thread.
     *
     * @param path File path
     * @param payloadType Type of payload
     *
     */
    public void sendFile(int sessionId, String path, int payloadType)
        throws UMARTPAudioSenderException
    {
        if (executor == null)
        {
            throw new UMARTPAudioSenderException("Server has been shut down", SENDER_STOPPED);
        }

        Session session;

        synchronized(sessions)
        {
            session = sessions.get(sessionId);
        }

        if ((session != null) && (session.socket != null))
        {
            // A session accepts exactly one source. Any existing queue, source name or state
            // change rejects another one.
            if ((session.queue != null) || (session.sourceName != null) ||
                (session.state != NONE))
            {
                String msg = "Stream already started, additional file data is not supported";
                ErrorReasonCode reason = FILE_STREAM_NOT_APPENDABLE;

                throw new UMARTPAudioSenderException(msg, reason);
            }

            FileInputStream source;

            try
            {
                source = new FileInputStream(path);
            }
            catch (IOException ex)
            {
                setSessionState(session, UMARTPAudioSenderState.IO_ERROR);

                throw new UMARTPAudioSenderException(ex.getMessage(), ex, ErrorReasonCode.IO_ERROR);
            }

            readSource(session, path, payloadType, source);
        }
    }

    private void readSource(final Session session, final String source, final int payloadType,
                            final InputStream sourceStream)
    {
        if (log.isTraceEnabled())
        {
            log.trace("RTPServer.loadData({})", Integer.toHexString(session.sessionId));
        }

        // sourceName is set before reading starts, which is what makes appendBuffer reject any
        // later byte buffers.
        session.sourceName = source;
        session.payloadType = payloadType;

        // Read the source on its own thread.
        ExecutorService loader = Executors.newSingleThreadExecutor();

        loader.submit(new Runnable() {
            public void run()
            {
                log.trace("Starting to read data from {}", session.sourceName);

                InputStream source = sourceStream;
                int bytesRead = 0;
                byte[] readData = new byte[4096];
                int totalRead = 0;
                FileWriter logfile = null;

                // Only FileInputStream has its header skipped here. The resource and asset paths
                // skip the header before calling this method.
                if (sourceStream instanceof FileInputStream)
                {
                    // skip the RIFF header if there is one
                    WavHeaderSkipper.skipWavHeader((FileInputStream) sourceStream);
                }

                BufferedInputStream input = new BufferedInputStream(source);

                 // read until no more data
                try
                {
                    // read the data from the source into a fresh buffer
                    while ((bytesRead = input.read(readData)) > 0)
                    {
                        if (totalRead == 0)
                        {
                            // dumpBytes does nothing when the writer is null.
                            dumpBytes(readData, logfile);
                        }

                        // wrap our buffer in a ByteBuffer so that we can
                        // use the existing packet building code
                        ByteBuffer bb = ByteBuffer.wrap(readData, 0, bytesRead);
                        totalRead += bytesRead;

                        // allocate another buffer for the next packet
                        readData = new byte[4096];

                        enqueueBuffer(session, bb, session.payloadType);
                    }
                }
                catch (IOException ex)
                {
                    log.error("", ex);
                }
                catch (Throwable th)
                {
                    log.trace("Unknown exception while reading from file ");
                    log.trace("", th);

                    // rethrow our unchecked error to the containing executor
                    if (th instanceof RuntimeException)
                    {
                        throw (RuntimeException) th;
                    }
                }
                finally
                {
                    log.trace("Total bytes read from source {}", totalRead);
                    log.trace("Data queue stats: Total queued bytes {}, Total queued items {}, Current size {}",
                              queuedBytes, queuedItems,
                              (session.queue != null) ? session.queue.size() : 0);

                    // mark the last chunk so the packet builder knows that no
                    // more data is coming
                    session.setLastChunk(true);

                    try
                    {
                        source.close();
                    }
                    catch (IOException ex)
                    {
                        log.warn("", ex);
                    }

                    if (logfile != null)
                    {
                        try
                        {
                            logfile.close();
                        }
                        catch (IOException e)
                        {
                            log.trace("Failed to close log file ");
                            log.trace("", e);
                        }
                    }
                }
            }
        });
    }

    /**
     * File to be sent to the client with a resource ID; the file is streamed
     * on a background thread so this method returns immediately
     *
     * @param sessionId Identifier of the session; must match the session ID generated by
     *                  the startSession() method
     * @param resourceId ID
     * @param payloadType Type of payload
     * @param res Resources corresponding to the application that contains the resource ID
     *
     */
    public void sendResourceById(int sessionId, int resourceId, int payloadType,
                                 Resources res)
        throws UMARTPAudioSenderException
    {
        if (log.isTraceEnabled())
        {
            log.trace("RTPServer.sendResourceAudioDataByID({})", Integer.toHexString(sessionId));
        }

        if (executor == null)
        {
            throw new UMARTPAudioSenderException("Server has been shut down", SENDER_STOPPED);
        }

        Session session;

        synchronized(sessions)
        {
            session = sessions.get(sessionId);
        }

        if ((session != null) && (session.socket != null))
        {
            if ((session.queue != null) || (session.sourceName != null) ||
                (session.state != NONE))
            {
                String msg = "Stream already started, additional file data is not supported";
                ErrorReasonCode reason = FILE_STREAM_NOT_APPENDABLE;

                throw new UMARTPAudioSenderException(msg, reason);
            }

            InputStream source;

            try
            {
                // Resources.NotFoundException is the only failure handled here. It sets IO_ERROR
                // before throwing.
                source = res.openRawResource(resourceId);

                // skip over the RIFF header bytes as the RTP payload consists only
                // of the raw audio data samples
                WavHeaderSkipper.skipWavHeader(source);
            }
            catch (Resources.NotFoundException ex)
            {
                // Resource ID not found
                setSessionState(session, UMARTPAudioSenderState.IO_ERROR);

                throw new UMARTPAudioSenderException(ex.getMessage(), ex, ErrorReasonCode.IO_ERROR);
            }

            readSource(session, Integer.toString(resourceId), payloadType, source);
        }
    }


    /**
     * File to be sent to the client with a resource name; the file is streamed
     * on a background thread so this method returns immediately. The resource name
     * must not contain the extension. Right now, only the raw folder is supported
     * and the resource must be located in that folder
     *
     * @param sessionId Identifier of the session; must match the session ID generated by
     *                  the startSession() method
     * @param name Resource name without extension (e.g. myaudio ==> myaudio.wav)
     * @param payloadType Type of payload
     * @param res Resources corresponding to the application that contains the resource ID
     * @param packageName Current package name
     *
     */
    public void sendResourceByName(int sessionId, String name, int payloadType,
                                   Resources res, String packageName)
        throws UMARTPAudioSenderException
    {
        if (log.isTraceEnabled())
        {
            log.trace("RTPServer.sendResourceAudioDataByName({})", Integer.toHexString(sessionId));
        }

        if (executor == null)
        {
            throw new UMARTPAudioSenderException("Server has been shut down", SENDER_STOPPED);
        }

        final Session session;

        synchronized(sessions)
        {
            session = sessions.get(sessionId);
        }

        if ((session != null) && (session.socket != null))
        {
            if ((session.queue != null) || (session.sourceName != null) ||
                (session.state != NONE))
            {
                String msg = "Stream already started, additional file data is not supported";
                ErrorReasonCode reason = FILE_STREAM_NOT_APPENDABLE;

                throw new UMARTPAudioSenderException(msg, reason);
            }

            InputStream source;
            // check for a read from the raw folder; we only support the raw
            // folder for now
            int resourceId = res.getIdentifier(packageName + ':' + "raw" +
                '/' + name, null, null);

            if (resourceId != 0)
            {
                try
                {
                    source = res.openRawResource(resourceId);

                    // skip over the RIFF header bytes as the RTP payload consists only
                    // of the raw audio data samples
                    WavHeaderSkipper.skipWavHeader(source);
                }
                catch (Resources.NotFoundException ex)
                {
                    // resource could not be opened; report an I/O error
                    setSessionState(session, UMARTPAudioSenderState.IO_ERROR);

                    throw new UMARTPAudioSenderException(ex.getMessage(), ex, ErrorReasonCode.IO_ERROR);
                }
            }
            else
            {
                // no resource was found; throw an error
                String msg = "No resource found with name " + name;
                ErrorReasonCode reason = ErrorReasonCode.IO_ERROR;

                setSessionState(session, UMARTPAudioSenderState.IO_ERROR);

                throw new UMARTPAudioSenderException(msg, reason);
            }

            readSource(session, name, payloadType, source);
        }
    }

    /**
     * File to be sent to the client with an asset name; the file is streamed
     * on a background thread so this method returns immediately.
     *
     * @param sessionId Identifier of the session; must match the session ID generated by
     *                  the startSession() method
     * @param path Asset name
     * @param payloadType Type of payload
     *
     */
    public void sendAssetData(int sessionId, String path, int payloadType,
        AssetManager assets)
        throws UMARTPAudioSenderException
    {
        if (log.isTraceEnabled())
        {
            log.trace("RTPServer.sendAssetAudioData({})", Integer.toHexString(sessionId));
        }

        if (executor == null)
        {
            throw new UMARTPAudioSenderException("Server has been shut down", SENDER_STOPPED);
        }

        Session session;

        synchronized(sessions)
        {
            session = sessions.get(sessionId);
        }

        if ((session != null) && (session.socket != null))
        {
            if ((session.queue != null) || (session.sourceName != null) ||
                (session.state != NONE))
            {
                String msg = "Stream already started, additional file data is not supported";
                ErrorReasonCode reason = FILE_STREAM_NOT_APPENDABLE;

                throw new UMARTPAudioSenderException(msg, reason);
            }

            InputStream source;

            try
            {
                source = assets.open(path);

                // skip over the RIFF header bytes as the RTP payload consists only
                // of the raw audio data samples
                WavHeaderSkipper.skipWavHeader(source);
            }
            catch (IOException ex)
            {
                setSessionState(session, UMARTPAudioSenderState.IO_ERROR);

                throw new UMARTPAudioSenderException(ex.getMessage(), ex, ErrorReasonCode.IO_ERROR);
            }

            readSource(session, path, payloadType, source);
        }
    }

    /**
     * This method builds RTP packets, each a header followed by a payload
     * of audio data, and queues them for sending on the socket previously
     * opened by the startSession() method.
     */
    private void runPacketBuilder(final Session session)
    {
        // The scheduler is private to this session and is shut down in finally.
        final ScheduledExecutorService sendExecutor = Executors.newScheduledThreadPool(1);
        final PacketSender sender = new PacketSender(session);
        int emptyPackets = 0;
        int queuedItems = 0;
        long queuedBytes = 0;

        try
        {
            // go through the session's queue until we have no more data
            boolean active = session.isActive();
            boolean lastChunk = session.isLastChunk();

            // An inactive session skips the loop and goes straight to the cleanup below.
            if (active)
            {
                setSessionState(session, DATA_TRANSFERRING);
            }

            LinkedBlockingQueue<ByteBuffer> dataQueue = session.queue;
            PacketHeader header = new PacketHeader();
            FileWriter logfile = null;

            // The starting sequence is in 1..65535, and the wrap below also skips 0.
            header.sequence = sequenceRandom.nextInt(65535) + 1;
            // The SSRC is the session ID, which startSession always makes positive.
            header.ssrc = session.sessionId;
            // The starting timestamp is in 1..255, and it advances by 1280 for each full packet.
            header.timestamp = ssrcRandom.nextInt(255) + 1;

            // start the packet sender on a new thread
            sendExecutor.scheduleAtFixedRate(sender, 100, 160,
                                             TimeUnit.MILLISECONDS);

            log.trace("Attempting to send on connection - ");
            log.trace("Data queue currently contains {} items", dataQueue.size());

            // 12 header bytes followed by 1280 payload bytes
            byte[] buf = new byte[1292];

            long initialMillis = System.currentTimeMillis();
            int payloadOffset = 0;
            int headerCount = 0;
            ByteBuffer currentPayload;

            // Main packet building loop - keep running as long as the session
            // is active
            while (active)
            {
                // The loop ends only once the caller has marked the last chunk and every queued
                // buffer has been consumed. Until then an empty queue just means more data may
                // still be coming.
                if (dataQueue.isEmpty() && lastChunk)
                {
                    // there is no more data to be sent so we're done here
                    // but first, write out the remaining buffer if it has data

                    // Add padding to the final packet
                    if (payloadOffset > 0)
                    {
                        // RTP padding brings the final packet toward a 256-byte boundary. For
                        // example, 1000 payload bytes give (1280 - 1000) % 256 = 24 padding bytes
                        // and a packet of 1000 + 12 + 24 = 1036 bytes.
                        int diff = (1280 - payloadOffset) % 256;

                        // When the remainder is 0 (for example, 1024 payload bytes), 255 bytes are
                        // added instead, so at least one padding byte always exists to carry the
                        // count.
                        diff = (diff == 0 ) ? 255 : diff;

                        int finalPacketLength = payloadOffset + 12 + diff;

                        // From here payloadOffset is an index into buf, so the 12 header bytes are
                        // added before padding starts.
                        payloadOffset += 12;

                        // add padding; the 8 bit size is enough
                        Arrays.fill(buf, payloadOffset, finalPacketLength, (byte) 0);
                        // RTP puts the number of padding bytes, including this one, in the last
                        // octet. Because diff never exceeds 255, it fits in one byte.
                        buf[finalPacketLength - 1] = (byte) diff;

                        writeRtpHeader(buf, header, true);

                        final DatagramPacket packet =
                            new DatagramPacket(buf, 0, finalPacketLength);

                        packetQueue.offer(packet);

                        headerCount++;
                    }

                    // done
                    break;
                }

                // Read in audio sample data to be sent out.
                currentPayload = dataQueue.poll(5, TimeUnit.MILLISECONDS); // wait if we have to

                active = session.isActive();

                // null if no data arrived within the poll timeout
                if (currentPayload != null)
                {
                    queuedItems++;
                    queuedBytes += currentPayload.remaining();
                }

                // make sure we haven't been interrupted
                while (active && (currentPayload != null) && (currentPayload.remaining() > 0))
                {
                    payloadOffset = copyPayload(currentPayload, buf, payloadOffset);

                    // check to see if the data didn't fill up the entire buffer;
                    // if so, wait for more data before sending
                    if (payloadOffset <= 0)
                    {
                        // it filled up the buffer so let's send the packet
                        headerCount++;
                        payloadOffset = 0;

                        writeRtpHeader(buf, header, false);

                        final DatagramPacket packet = new DatagramPacket(buf, 0, buf.length);

                        packetQueue.offer(packet);

                        if ((headerCount == 1) && (logfile != null))
                        {
                            try
                            {
                                logfile.write("Packet Header:\n");
                                dumpBytes(buf, 0, 12, logfile);
                                logfile.write("\nPacket Payload:\n");
                                dumpBytes(buf, 12, 1280, logfile);
                            }
                            catch (IOException e)
                            {
                                // ignored
                            }
                            finally
                            {
                                try
                                {
                                    logfile.close();
                                }
                                catch (IOException e)
                                {
                                    // ignored
                                }
                            }
                        }

                        // Increment our timestamp and sequence by the number of audio
                        // samples we send out.
                        header.timestamp += 1280;
                        header.sequence++;

                        // The sequence is sent in 16 bits, so after 65535 it restarts at 1 and
                        // never reaches 0.
                        if (header.sequence > 65535)
                        {
                            header.sequence = 1;
                        }

                        active = session.isActive();

                        if (active)
                        {
                            // Reset the buffer we will read our header and payload.
                            buf = new byte[1292];
                        }
                    }
                    else
                    {
                        break;
                    }
                }

                active = session.isActive();
                lastChunk = session.isLastChunk();

                // Once a session is stopped, data already queued is dropped, and the loop then
                // ends.
                if (!active)
                {
                    // the session was stopped; drop whatever is still queued
                    packetQueue.clear();
                    session.queue.clear();
                }
            } // end wait for the completion of I/O
        }
        catch (InterruptedException ex)
        {
            log.trace("", ex);

            // make sure we also stop our packet sender, just to be certain
            session.setActive(false);

            packetQueue.clear();
            session.queue.clear();

            setSessionState(session, ERROR);
        }
        finally
        {
        	log.trace("Total empty packets {} for a total of {} bytes", emptyPackets, 0);
        	log.trace("Total unqueued {} bytes in {} unqueued items", queuedBytes, queuedItems);

            int packetCount = packetQueue.size();

        	// give the packet sender a few moments to finish processing the
        	// outstanding packets in the queue
        	boolean done = sender.isStopped();

        	// This waits for the sender to drain packetQueue while the session is active. If a 300
        	// ms wait sends nothing, waiting stops so a stalled socket cannot hold this thread
        	// forever.
        	while (session.isActive() && !done)
        	{
        	    try
                {
                    // need to synchronize this call because of the wait/notify
        	        synchronized (sender)
                    {
        	            // wait up to 300 ms to be notified
        	            sender.wait(300);

        	            done = sender.isStopped();
                    }
                }
        	    catch (InterruptedException ex)
                {
        	        log.trace("Interrupted waiting for send to complete ");
        	        log.trace("", ex);
                }

        	    // See if any queued packets were sent; if not, stop waiting
                int newCount = packetQueue.size();

                if (newCount >= packetCount)
                {
                    break;
                }
                else
                {
                    packetCount = newCount;
                }
        	}

            session.setActive(false);

        	// kill the packet sender executor at this point
            sendExecutor.shutdownNow();

        	// If we interrupted the session by initiating a new session or by
            // resetting the transport, don't change the state at all
        	if ((session.state == DATA_TRANSFER_INTERRUPTED) ||
                (session.state == DATA_TRANSPORT_RESET))
        	{
        	    // clear out any queued data
        	    packetQueue.clear();
        	    session.queue.clear();
        	}
        	else
        	{
        	    // otherwise mark the transfer as finished
        	    setSessionState(session, DATA_TRANSFER_END);
        	}

        	// Close the session
        	closeSession(session.sessionId);
        }
    }

    /**
     * Copies data from the source byte buffer into the destination byte array
     * after the header and the payload already present, and returns the new
     * payload length; if the return value is 0, then the entire array was
     * filled and it is the caller's responsibility to call this method again
     * with a new destination byte array
     *
     * @param src Source byte buffer from which to copy the data
     * @param dest Destination byte array to which to copy the data
     * @param startPos Length of the payload already in "dest"
     * @return A return value > 0 indicates the new payload length in the
     *         "dest" array; a return value of 0 indicates that the destination
     *         array was completely filled
     */
    private int copyPayload(ByteBuffer src, byte[] dest, int startPos)
    {
        // The payload starts after the 12-byte RTP header, so startPos is a payload length, not an
        // array index.
        int headerOffset = startPos + 12;
        int dataLen = src.remaining();
        int newPos;

        // Strictly less than 1280 keeps the data in the current packet. A total of exactly 1280
        // goes to the other branch, returns 0, and so sends a full packet.
        if ((startPos + dataLen) < 1280)
        {
            // read all of the source bytes at this point as the source still
            // fits into the array
            src.get(dest, headerOffset, dataLen);

            // set the new position
            newPos = startPos + dataLen;
        }
        else
        {
            // get only what we can fit into the destination array
            dataLen = dest.length - headerOffset;

            src.get(dest, headerOffset, dataLen);

            newPos = 0;
        }

        return newPos;
    }

    /**
     * Writes the RTP header into the destination byte array
     *
     * @param buf Buffer to copy the header into
     * @param header Header to copy
     * @param lastPacket Boolean flag to indicate whether or not this is the
     *                   last, padded packet
     */
    private void writeRtpHeader(byte[] buf, PacketHeader header, boolean lastPacket)
    {
        // #0B, 1st byte
        // v = 2, p = 0, x = 0, cc = 0;
        // For the last packet, the padding bit is set
        buf[0] = (lastPacket) ? (byte) 0xa0 : (byte) 0x80;

        // #0B, 2nd byte
        // m = 0, pt = 0
        buf[1] = 0;

        // #2B and 3B, 3rd and 4th bytes
        //
        // Assign the sequence. Put into big endian order so that network
        // byte ordering is used.
        buf[2] = (byte) (((header.sequence & 0xff00) >> 8) );
        buf[3] = (byte) (header.sequence & 0xff) ;

        // #4 - #7, 5th - 8th bytes
        //
        // Assign the timestamp. Put into big endian order so that network
        // byte ordering is used.
        buf[4] = (byte) ((header.timestamp & 0xff000000) >>> 24);
        buf[5] = (byte) ((header.timestamp & 0xff0000) >> 16);
        buf[6] = (byte) ((header.timestamp & 0xff00) >> 8);
        buf[7] = (byte) (header.timestamp & 0xff);

        // #8 - #11, 9th - 12th bytes
        //
        // no other header information is present
        // Assign our SSRC to the packet.
        buf[8] = (byte) ((header.ssrc & 0xff000000) >> 24);
        buf[9] = (byte) ((header.ssrc & 0xff0000) >> 16);
        buf[10] = (byte) ((header.ssrc & 0xff00) >> 8);
        buf[11] = (byte) (header.ssrc & 0xff);
    }

    public static void dumpBytes(byte[] bytes, FileWriter logfile)
    {
        if ((bytes != null) && (logfile != null))
        {
            dumpBytes(bytes, 0, bytes.length, logfile);
        }
    }

    /**
     * The range must lie inside the array, or nothing is written. Output is hex in rows of four
     * bytes.
     */
    public static void dumpBytes(byte[] bytes, int offset, int len, FileWriter logfile)
    {
        if ((bytes != null) && (logfile != null) && (offset >= 0) &&
            (offset < bytes.length) && ((offset + len) <= bytes.length))
        {
            StringBuilder sb = new StringBuilder();

            int i = offset;
            int end = offset + len;

            while (i < end)
            {
                int k = 0;
                // each row has 4 bytes in hex
                while (((i + k) < end) && (k < 4))
                {
                    sb.append(String.format("%02X", (int) bytes[i + k] & 0xff)).append(' ');

                    k++;
                }

                sb.append('\n');
                i += 4;
            }

            try
            {
                logfile.write(sb.toString());
                logfile.flush();
            }
            catch (IOException e)
            {
                log.trace("Couldn't write to log file ");
                log.trace("", e);
            }
        }
    }

    /**
     * Fields are volatile because the caller, reader, builder and sender threads all read them.
     */
    private class Session
    {
        public volatile int sessionId;
        public volatile UMARTPAudioSenderState state;
        public volatile String sourceName;
        public volatile UdpSocketAdapter socket;
        public volatile UMARTPAudioSenderStatusListener listener;
        public volatile int payloadType;
        public volatile LinkedBlockingQueue<ByteBuffer> queue;

        private volatile boolean lastChunk;
        private volatile boolean active;

        public synchronized void setActive(boolean state)
        {
            this.active = state;
        }

        public synchronized boolean isActive()
        {
            return this.active;
        }

        public synchronized void setLastChunk(boolean state)
        {
            this.lastChunk = state;
        }

        public synchronized boolean isLastChunk()
        {
            return this.lastChunk;
        }
    }

    private class PacketHeader
    {
        public int sequence;
        public int ssrc;
        public long timestamp;
    }

    /**
     * This sends one queued packet per scheduled tick and holds a failed packet for retry. It
     * marks itself stopped and notifies waiters once the session ends or the data runs out.
     */
    private class PacketSender implements Runnable
    {
        private volatile boolean stopped = false;
        private DatagramPacket retryPacket = null;
        private long bytesSent = 0;
        private int packetsSent = 0;
        private long bytesFailed = 0;
        private int packetsFailed = 0;
        private long firstSentTime = 0;
        private long lastSentTime = 0;
        private int tries = 0;
        private Session session;
        private UdpSocketAdapter socket;

        public PacketSender(Session session)
        {
            this.session = session;
            this.socket = session.socket;
        }

        public synchronized boolean isStopped()
        {
            return this.stopped;
        }

        public void run()
        {
            DatagramPacket pack = null;

            if (session.isActive())
            {
                // try to send the previous packet if that failed
                if (retryPacket != null)
                {
                    tries++;
                    // A failed packet is retried on the following ticks, up to five times. After
                    // that it is dropped and the next queued packet is taken.
                    if (tries < 6)
                    {
                        pack = retryPacket;
                    }
                    retryPacket = null;
                }

                if (pack == null)
                {
                    tries = 0;
                    // get the next packet in the queue
                    pack = packetQueue.poll();
                }

                if (pack != null)
                {
                    long time = System.currentTimeMillis();

                    // if we can't send the packet, put it in the variable and
                    // send it again later
                    if (!sendPacket(pack))
                    {
                        retryPacket = pack;
                    }
                    else if (tries > 0)
                    {
                        log.trace("    retry count for current packet: {}", tries);
                    }

                    long endSendTime = System.currentTimeMillis();

                    if (firstSentTime > 0)
                    {
                        // This timing check expects about 20 ms between packets. Gaps over 23 ms
                        // are logged as late and gaps under 17 ms as early, and earlyBy is the
                        // deviation from 20 ms.
                        if ((time - lastSentTime) > 23)
                        {
                            long earlyBy = (time - lastSentTime - 20);

                            log.trace("    sending late ({}) packet at + {} milliseconds, last sent time {}; elapsed send time {}",
                                      earlyBy, (time - firstSentTime), (lastSentTime - firstSentTime), (endSendTime - time));
                        }
                        else if ((time - lastSentTime) < 17)
                        {
                            long earlyBy = (time - lastSentTime - 20);

                            log.trace("    sending early ({}) packet at + {} milliseconds, last sent time {}; elapsed send time {}",
                                      earlyBy, (time - firstSentTime), (lastSentTime - firstSentTime), (endSendTime - time));
                        }
                    }
                    else
                    {
                        firstSentTime = time;

                        log.trace("    sending first packet at {} milliseconds; elapsed send time {}",
                                  firstSentTime, (endSendTime - time));
                    }

                    lastSentTime = time;
                }
                else if (session.isLastChunk())
                {
                    // Done; we're out of data so stop waiting
                    log.trace("Total sent {} bytes in {} packets", bytesSent, packetsSent);
                    log.trace("Total failed {} bytes in {} packets", bytesFailed, packetsFailed);

                    markStopped();
                }
                else
                {
                    log.trace("Queue is empty but session {} is still running", Integer.toHexString(session.sessionId));
                }
            }
            else
            {
                // our session has been closed so set a flag to indicate that
                // we've stopped and exit
                log.trace("Total sent {} bytes in {} packets", bytesSent, packetsSent);
                log.trace("Total failed {} bytes in {} packets", bytesFailed, packetsFailed);

                markStopped();
            }
        }

        public boolean sendPacket(DatagramPacket p)
        {
            boolean result = false;

            try
            {
                // An unconnected DatagramSocket needs the destination on every packet.
                if (!useNetconn)
                {
                    p.setAddress(remoteAddress);
                    p.setPort(remotePort);
                }

                socket.send(p);

                result = true;

                // don't need to synchronize these as the ones that write
                // to them are on the same thread, and the ones that read
                // them are in a different thread
                bytesSent += p.getLength();
                packetsSent++;
            }
            catch (IOException ex)
            {
                log.trace("", ex);
                bytesFailed += p.getLength();
                packetsFailed++;
            }

            return result;
        }

        /**
         * This is synchronized so notifyAll can wake the builder waiting on this object in
         * runPacketBuilder.
         */
        private synchronized void markStopped()
        {
            this.stopped = true;

            notifyAll();
        }
    }
}
