package uie.multiaccess.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mesh.multiaccess.channel.mqtt.MqttBroker;
import uie.multiaccess.channel.rtp.RtpSender;
import uie.multiaccess.util.AppLog;

/**
 * Process and send audio data to an RTP receiver.
 */
public class UMARTPAudioStreamManager
{
    //
    //  Functions related to RTP data transport
    //

    /**
     * Shared preferences name for the audio output streamer (RTP sender).
     */
    public static final String AUDIO_STREAMER_PROPERTIES = "uma_streamer";

    /**
     * Client network address for the RTP receiver
     */
    public static final String AUDIO_STREAMER_CLIENT_ADDR = "client.address";

    /**
     * Default client address.
     */
    public static final String AUDIO_STREAMER_DEFAULT_CLIENT_ADDR = "127.0.0.1";

    /**
     * Enable or disable a LwIP-capable RTP/RTCP connection.
     */
    public static final String AUDIO_STREAMER_CONNECTION_LWIP = "LwIPConnection";

    /**
     * Regex pattern for validating IPv4 address specifiers.
     */
    private static final Pattern ipPattern = Pattern.compile("([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})");

    /**
     * Held from construction; the private constructor rejects null, so the null checks in start
     * and stop never fail on this field.
     */
    private Context context;

    private RtpSender rtpSender;

    private PipeDisconnectReceiver pipeReceiver;

    /**
     * Resolved once on the first session start and then reused; -1 means not yet looked up.
     */
    private int port = -1;

    /**
     * Four IPv4 octets, resolved lazily from shared preferences; cleared by the pipe disconnect
     * receiver so the next session start reads the address again.
     */
    private byte[] clientAddress = null;

    private boolean lwipConnection = false;

    private UMARTPAudioStreamManager(Context androidContext)
    {
        if (androidContext == null)
        {
            throw new IllegalArgumentException("context parameter can not be null");
        }

        this.context = androidContext;
    }

    /**
     * Creates a new instance of the audio streamer to be used by the specified
     * Android context.
     * 
     * @param androidContext
     *            The context whose components will utilize the streamer.
     * @return A new streamer manager
     */
    public static UMARTPAudioStreamManager createInstance(Context androidContext)
    {
        return new UMARTPAudioStreamManager(androidContext);
    }

    /**
     * Creates the RTP sender and registers for primary message pipe
     * disconnection broadcasts.
     */
    public void start()
    {
        // Calling start more than once reuses the existing sender and receiver instead of creating
        // duplicates.
        if (rtpSender == null)
        {
            rtpSender = new RtpSender();
        }

        if (context != null && pipeReceiver == null)
        {
            IntentFilter pipeIntents = new IntentFilter();
            pipeIntents.addAction("uie.multiaccess.PRIMARY_MESSAGE_PIPE_DISCONNECTED");

            pipeReceiver = new PipeDisconnectReceiver();
            // Registration is balanced by stop; leaving it registered after the context is gone
            // leaks the receiver.
            context.registerReceiver(pipeReceiver, pipeIntents);
        }
    }

    /**
     * Shuts down the RTP sender and unregisters the disconnection receiver.
     */
    public void stop()
    {
        if (rtpSender != null)
        {
            // The sender is dropped after shutdown, so every session method that dereferences
            // rtpSender throws NullPointerException until start is called again.
            rtpSender.shutdown();
            rtpSender = null;
        }
        if (context != null && pipeReceiver != null)
        {
            context.unregisterReceiver(pipeReceiver);
            pipeReceiver = null;
        }
    }

    /**
     * Opens an RtpSession for the application client
     * 
     * @param streamCallback
     *            An optional callback for monitoring the state of the session
     * @return The id of the opened RtpSession, or -1 if the client session
     *         could not be opened
     */
    public int rtpStartSession(UMARTPAudioSenderStatusListener streamCallback)
    {
        // Manifest meta-data can override the receiver port; when the lookup fails or no meta-data
        // exists, the port is 6980.
        if (port == -1)
        {
            ApplicationInfo info = null;
            try
            {
                info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            }
            catch (PackageManager.NameNotFoundException e)
            {

            }
            if (info != null && info.metaData != null)
            {
                port = info.metaData.getInt("uie.multiaccess.rtp.receiver.PORT", 6980);
            }
            else
            {
                port = 6980;
            }
        }

        if (clientAddress == null)
        {
            // find ip address, put into clientAddress
            SharedPreferences prefs = context.getSharedPreferences(AUDIO_STREAMER_PROPERTIES, Context.MODE_PRIVATE);
            String clientIP = prefs.getString(AUDIO_STREAMER_CLIENT_ADDR, null);
            // When no address is stored yet, MqttBroker is asked to write one into the same
            // preferences before the read is retried, with loopback as the last fallback.
            if (clientIP == null)
            {
                MqttBroker.saveClientAddress(prefs);
                clientIP = prefs.getString(AUDIO_STREAMER_CLIENT_ADDR, AUDIO_STREAMER_DEFAULT_CLIENT_ADDR);
            }

            // Read only alongside the address, so a change to this preference takes effect after
            // the address is cleared.
            this.lwipConnection = prefs.getBoolean(AUDIO_STREAMER_CONNECTION_LWIP, false);

            Matcher ipParts = ipPattern.matcher(clientIP);
            // Each group matches one to three digits, so a value such as 300 passes; the byte cast
            // keeps its low 8 bits, giving 44.
            if (ipParts.matches() && ipParts.groupCount() == 4)
            {
                this.clientAddress = new byte[4];
                for (int i = 0; i < 4; i++)
                {
                    this.clientAddress[i] = (byte) Integer.parseInt(ipParts.group(i + 1));
                }
            }
            else
            {
                // Any text that is not a dotted IPv4 form, including a hostname, falls back to
                // loopback 127.0.0.1.
                this.clientAddress = new byte[] { 127, 0, 0, 1 };
            }
        }

        int sessionId = -1;
        try
        {
            // getByAddress does no name lookup; with a 4-byte array it does not throw, and
            // UnknownHostException is caught only because the signature declares it.
            InetAddress addr = InetAddress.getByAddress(clientAddress);

            sessionId = rtpSender.startSession(addr, port, lwipConnection, streamCallback);
        }
        catch (UnknownHostException e)
        {
            AppLog.debugException(e);
        }
        catch (UMARTPAudioSenderException e)
        {
            AppLog.getLogger().error("RTPServer error: " + e.getReasonCode(), e);
        }
        // -1 is returned when the sender raises an error, matching the documented failure value.
        return sessionId;
    }

    /**
     * Returns the current state of the identified RTPSession
     * 
     * @param session
     *            The client's RtpSession id
     * @return The state of the RtpSession
     */
    public UMARTPAudioSenderState getRtpSessionState(int session)
    {
        return rtpSender.getSessionState(session);
    }

    /**
     * Appends bytes from a ByteBuffer to a streaming RtpSession
     * 
     * @param session
     *            The client's RtpSession id
     * @param bb
     *            The ByteBuffer to read bytes from
     * @param format
     *            PCM encoding format
     * @param lastBytes
     *            True if this is the last sequence to be sent, False otherwise
     * @throws UMARTPAudioSenderException
     *             If session cannot be appended to
     */
    public void rtpSend(int session, ByteBuffer bb, int format, boolean lastBytes) throws UMARTPAudioSenderException
    {
        rtpSender.appendBuffer(session, bb, format, lastBytes);
    }

    /**
     * Binds an asset to an RtpSession and sends the bytes from the asset
     * 
     * @param session
     *            The client's RtpSession id
     * @param relativePath
     *            The asset path
     * @param format
     *            PCM encoding format
     * @throws UMARTPAudioSenderException
     *             If the asset cannot be sent
     */
    public void rtpSendAsset(int session, String relativePath, int format) throws UMARTPAudioSenderException
    {
        AssetManager assets = context.getResources().getAssets();
        rtpSender.sendAssetData(session, relativePath, format, assets);
    }

    /**
     * Binds a raw resource to an RtpSession and sends the bytes from the raw
     * resource
     * 
     * @param session
     *            The client's RtpSession id
     * @param resId
     *            The id of the raw data resource
     * @param format
     *            PCM encoding format
     * @throws UMARTPAudioSenderException
     *             If the raw resource cannot be sent
     */
    public void rtpSendRawResource(int session, int resId, int format) throws UMARTPAudioSenderException
    {
        Resources res = context.getResources();
        rtpSender.sendResourceById(session, resId, format, res);
    }

    /**
     * Binds a raw resource to an RtpSession and sends the bytes from the raw
     * resource
     * 
     * @param session
     *            The client's RtpSession id
     * @param name
     *            The resource name, looked up in this application's package
     * @param format
     *            PCM encoding format
     * @throws UMARTPAudioSenderException
     *             If the raw resource cannot be sent
     */
    public void rtpSendRawResource(int session, String name, int format) throws UMARTPAudioSenderException
    {
        Resources res = context.getResources();
        String pkg = context.getPackageName();
        rtpSender.sendResourceByName(session, name, format, res, pkg);
    }

    /**
     * Binds a file URI to an RtpSession and sends the bytes it refers to
     * 
     * @param session
     *            The client's RtpSession id
     * @param path
     *            A string representing the source URI or path
     * @param format
     *            PCM encoding format
     * @throws UMARTPAudioSenderException
     *             If the source cannot be sent
     */
    public void rtpSendURI(int session, String path, int format) throws UMARTPAudioSenderException
    {
        rtpSender.sendFile(session, path, format);
    }
    
    /**
     * Stops any data processing on the identified session
     * 
     * @param session
     *            The client's RtpSession id
     */
    public void rtpInterruptSession(int session)
    {
        rtpSender.interruptSession(session);
    }

    /**
     * Reflects the current state of an RTPSession
     */
    public enum UMARTPAudioSenderState
    {
        NONE,
        DATA_TRANSFER_BEGIN,
        DATA_TRANSFERRING,
        DATA_TRANSFER_END,
        DATA_TRANSFER_INTERRUPTED,
        DATA_TRANSPORT_RESET,
        ERROR, IO_ERROR;
    }

    public enum ErrorReasonCode
    {
        SENDER_STOPPED, FILE_STREAM_NOT_APPENDABLE, STREAM_FINISHED, IO_ERROR;
    }

    public interface UMARTPAudioSenderStatusListener
    {
        /**
         * Updates the status of a session
         * 
         * @param session
         *            The session id this callback is associated with
         * @param state
         *            The state of the RTP session at the time of callback
         */
        void statusUpdate(int session, UMARTPAudioSenderState state);
    }

    /**
     * Inner class, so it updates the enclosing manager's address and sender.
     */
    private class PipeDisconnectReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ("uie.multiaccess.PRIMARY_MESSAGE_PIPE_DISCONNECTED".equals(intent.getAction()))
            {
                //Pipe is disconnected. Delete the client address
                clientAddress = null;
                if (rtpSender != null)
                {
                    // Null when the broadcast arrives after stop has dropped the sender.
                    rtpSender.resetSession();
                }
            }
        }
    }
}
