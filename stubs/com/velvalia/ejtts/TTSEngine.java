// Stand-in for the native TTS engine (com.velvalia.ejtts JNI over the voice libraries). It speaks no words: it takes
// the text through the input callback and gives, sentence piece by sentence piece, a progress callback and then a
// tone per character in the wav format of parameter 7, so the PCM length follows the text.
package com.velvalia.ejtts;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TTSEngine {
    private static final int ERR_NONE = 0;
    private static final int ERR_INVALID_HANDLE = 1;
    private static final int ERR_OPEN_LIB = 2;
    private static final int ERR_NO_INPUT = 3;

    private static final int PARAM_WAV_FORMAT = 7;

    /** Sample rate and bits per sample of each wav-format code (parameter 7). */
    private static final int[] RATES = {16000, 8000, 8000, 16000, 16000, 11025, 11025, 22050, 22050, 44100, 44100, 6000, 8000, 8000, 8000};
    private static final int[] BITS = {16, 8, 16, 8, 16, 8, 16, 8, 16, 8, 16, 4, 4, 8, 8};
    private static final int CHAR_MS = 60;
    private static final int INPUT_CHUNK = 1024;
    private static final String PAUSES = ",.;:!?，。；：！？、\n";

    private static final Map<Long, Session> sessions = new ConcurrentHashMap<>();
    private static long nextHandle = 1;

    private static final class Session {
        final Map<Integer, Long> params = new HashMap<>();
        ITTSInputTextProc input;
        ITTSOutputVoiceProc output;
        ITTSProgressProc progress;
        volatile boolean stopped;
    }

    private TTSEngine() {
    }

    /** The main library (or voice package) must be a readable file; en and dm may be null or empty. */
    public static int jtTTSInit(String cnLib, String enLib, String dmLib, LongInt handle) {
        if (!readable(cnLib, false) || !readable(enLib, true) || !readable(dmLib, true)) {
            return ERR_OPEN_LIB;
        }
        synchronized (TTSEngine.class) {
            handle.nValue = nextHandle++;
        }
        sessions.put(handle.nValue, new Session());
        return ERR_NONE;
    }

    private static boolean readable(String path, boolean optional) {
        if (path == null || path.isEmpty()) {
            return optional;
        }
        File file = new File(path);
        return file.isFile() && file.canRead() && file.length() > 0;
    }

    public static int jtTTSSetParam(long handle, int param, long value) {
        Session session = sessions.get(handle);
        if (session == null) {
            return ERR_INVALID_HANDLE;
        }
        synchronized (session.params) {
            session.params.put(param, value);
        }
        return ERR_NONE;
    }

    public static int jtTTSGetParam(long handle, int param, LongInt value) {
        Session session = sessions.get(handle);
        if (session == null) {
            return ERR_INVALID_HANDLE;
        }
        synchronized (session.params) {
            Long stored = session.params.get(param);
            value.nValue = stored == null ? 0 : stored;
        }
        return ERR_NONE;
    }

    /** Background audio is not mixed in by this stand-in; the path is only checked. */
    public static int jtTTSSetBackAudio(long handle, String path) {
        if (!sessions.containsKey(handle)) {
            return ERR_INVALID_HANDLE;
        }
        return readable(path, false) ? ERR_NONE : ERR_OPEN_LIB;
    }

    public static int jtTTSSetOutputVoiceCB(long handle, ITTSOutputVoiceProc callback) {
        Session session = sessions.get(handle);
        if (session == null) {
            return ERR_INVALID_HANDLE;
        }
        session.output = callback;
        return ERR_NONE;
    }

    public static int jtTTSSetInputTextCB(long handle, ITTSInputTextProc callback) {
        Session session = sessions.get(handle);
        if (session == null) {
            return ERR_INVALID_HANDLE;
        }
        session.input = callback;
        return ERR_NONE;
    }

    public static int jtTTSSetProgessCB(long handle, ITTSProgressProc callback) {
        Session session = sessions.get(handle);
        if (session == null) {
            return ERR_INVALID_HANDLE;
        }
        session.progress = callback;
        return ERR_NONE;
    }

    /** Blocks until the text is spoken or jtTTSSynthStop is called; callbacks run on the caller's thread. */
    public static int jtTTSSynthesize(long handle) {
        Session session = sessions.get(handle);
        if (session == null) {
            return ERR_INVALID_HANDLE;
        }
        if (session.input == null) {
            return ERR_NO_INPUT;
        }
        session.stopped = false;
        LongInt format = new LongInt();
        jtTTSGetParam(handle, PARAM_WAV_FORMAT, format);
        int code = format.nValue >= 0 && format.nValue < RATES.length ? (int) format.nValue : 0;

        byte[] text = readText(session);
        String string = new String(text, StandardCharsets.UTF_8);
        int begin = 0;
        int offset = 0;
        StringBuilder piece = new StringBuilder();
        for (int i = 0; i < string.length() && !session.stopped; ) {
            int cp = string.codePointAt(i);
            i += Character.charCount(cp);
            piece.appendCodePoint(cp);
            offset += new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8).length;
            if (PAUSES.indexOf(cp) >= 0 || i >= string.length()) {
                speak(session, code, begin, offset - begin, piece);
                begin = offset;
                piece.setLength(0);
            }
        }
        return ERR_NONE;
    }

    private static byte[] readText(Session session) {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        ByteBuffer buffer = new ByteBuffer();
        LongInt size = new LongInt();
        while (!session.stopped) {
            buffer.arrBytes = new byte[INPUT_CHUNK];
            size.nValue = INPUT_CHUNK;
            session.input.callBackProc(buffer, size);
            if (size.nValue <= 0) {
                break;
            }
            text.write(buffer.arrBytes, 0, (int) Math.min(size.nValue, buffer.arrBytes.length));
        }
        return text.toByteArray();
    }

    private static void speak(Session session, int code, long begin, long length, CharSequence piece) {
        if (session.progress != null) {
            session.progress.callBackProc(begin, length);
        }
        if (session.stopped || session.output == null) {
            return;
        }
        ByteBuffer voice = new ByteBuffer();
        voice.arrBytes = tones(piece, RATES[code], BITS[code]);
        session.output.callBackProc(code, voice, voice.arrBytes.length);
    }

    /** One CHAR_MS tone per character, its pitch taken from the character; pauses and spaces are silent. */
    private static byte[] tones(CharSequence piece, int rate, int bits) {
        int perChar = rate * CHAR_MS / 1000;
        int count = piece.length() * perChar;
        byte[] pcm = new byte[bits == 4 ? (count + 1) / 2 : count * (bits / 8)];
        for (int n = 0; n < count; n++) {
            char c = piece.charAt(n / perChar);
            double sample = Character.isWhitespace(c) || PAUSES.indexOf(c) >= 0 ? 0
                    : 0.3 * Math.sin(2 * Math.PI * (220 + (c % 24) * 20) * n / rate);
            if (bits == 16) {
                short s = (short) (sample * Short.MAX_VALUE);
                pcm[2 * n] = (byte) s;
                pcm[2 * n + 1] = (byte) (s >> 8);
            } else if (bits == 8) {
                pcm[n] = (byte) (128 + (int) (sample * 127));
            } else {
                int nibble = (int) Math.round(7.5 + sample * 7.5);
                pcm[n / 2] |= (byte) (n % 2 == 0 ? nibble << 4 : nibble);
            }
        }
        return pcm;
    }

    public static int jtTTSSynthStop(long handle) {
        Session session = sessions.get(handle);
        if (session == null) {
            return ERR_INVALID_HANDLE;
        }
        session.stopped = true;
        return ERR_NONE;
    }

    public static int jtTTSEnd(long handle) {
        Session session = sessions.remove(handle);
        if (session == null) {
            return ERR_INVALID_HANDLE;
        }
        session.stopped = true;
        return ERR_NONE;
    }
}
