/*
 * Routes log messages to Android logcat, to a rotating set of files, or to AES-encrypted files,
 * according to static settings chosen by initialize. Until initialize succeeds, every message goes
 * to logcat regardless of level. Afterwards, log filters by level and sends each message to every
 * enabled target. File output cycles through ten files named mslog.N.txt, and the file being
 * written carries a .LATEST tag so the next initialize can continue after it. All state is static
 * and shared by every caller.
 */
package com.dalvavan.microserver.log;

import android.os.Environment;
import android.util.Log;

import com.dalvavan.microserver.util.StreamUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Logger2 {

    /**
     * File and FileEnc both turn on file output; FileEnc also encrypts each line.
     */
    public enum Target2 {
        Logcat, File, FileEnc
    }

    private static EnumSet<Target2> targets = EnumSet.of(Target2.Logcat);

    /**
     * Minimum priority once ready, compared against the android.util.Log constants, so VERBOSE (2)
     * lets everything through.
     */
    private static int level = Log.VERBOSE;

    /**
     * True only after initialize finishes every step for the chosen targets; logToFile clears it
     * when it cannot open a new file, sending later calls to logcat.
     */
    private static boolean ready = false;

    private static BufferedOutputStream output = null;

    /**
     * SimpleDateFormat keeps mutable state; it is only reached through the synchronized logToFile,
     * so calls to it are serialized.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private static File logDir;

    private static File currentFile;

    /**
     * Bytes handed to output for the current file, counted after encryption when a cipher is set;
     * reset on each new file and checked against 1000 * 1024 to trigger rotation.
     */
    private static int fileBytes;

    private static int fileIndex;

    private static final byte[] keyBytes = new byte[] { 'P', 'L', 'A', 'C',
            'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'K', 'E', 'Y', '!' };

    /**
     * Non-null only when FileEnc is enabled and initCipher succeeded; writeLine encrypts through
     * it whenever it is set.
     */
    static Cipher cipher = null;

    /**
     * Indexed directly by priority: Log.VERBOSE is 2 and Log.ASSERT is 7, so 2 gives V and 7 gives
     * A, while the first two slots are never used.
     */
    static final String[] levelLabels = { "0", "1", "V", "D", "I", "W", "E",
            "A" };

    private Logger2() {
    }

    /**
     * Failures propagate so that initialize can abandon setup and return false.
     */
    private static void initCipher() throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException {
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
    }

    public static boolean isEnabled() {
        return ready;
    }

    /**
     * Resets targets and level and, when a file target is present, prepares the directory and
     * opens the next file in rotation; a false result means logging stays on logcat only.
     */
    public static boolean initialize(EnumSet<Target2> targets, int level, String logDirName) {

        assert (Log.VERBOSE <= level && level <= Log.ASSERT);

        Log.d("MSLog", "init type=" + targets + ", level=" + level);

        // Until initialization completes, everything goes straight to logcat.
        ready = false;

        Logger2.targets = targets;
        Logger2.level = level;
        // Cleared so that a cipher from an earlier FileEnc setup does not encrypt a later plain
        // File configuration.
        Logger2.cipher = null;

        // Closes any stream from an earlier call before a new one may be opened.
        StreamUtils.closeQuietly(output);

        if (Logger2.targets.contains(Target2.File)
                || Logger2.targets.contains(Target2.FileEnc)) {
            if (logDirName == null) {
                Log.w("MSLog", "log.dir is empty in microserver.properties");
                return ready;
            }

            // An absolute path is used as given; a relative one such as "logs" resolves under
            // external storage.
            if (logDirName.startsWith("/"))
                logDir = new File(logDirName);
            else
                logDir = new File(Environment.getExternalStorageDirectory(), logDirName);

            if (!logDir.exists()) {
                if (!logDir.mkdirs()) {
                    Log.w("MSLog", "failed to create loging direcotyr: "
                            + logDir);
                    return ready;
                }
            }

            fileBytes = 0;

            // Recovers the previous run's index from the second dot-separated field of the .LATEST
            // file (mslog.4.LATEST.txt gives 4) and strips the tag; if several match, the last one
            // listed wins.
            int latestIndex = -1;
            File[] files = logDir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    return filename.startsWith("mslog");
                }
            });
            if (files != null) {
                for (File file : files) {
                    if (file.getName().endsWith(".LATEST.txt")) {
                        latestIndex = Integer
                                .parseInt(file.getName().split("\\.")[1]);
                        file.renameTo(new File(file.getParentFile(), "mslog."
                                + latestIndex + ".txt"));
                    }
                }
            }

            // Log files rotate through indices 0..9.
            if (latestIndex < 9)
                fileIndex = latestIndex + 1;
            else
                fileIndex = 0;

            // Starts from 0 when no earlier file was found (-1 + 1) or after index 9 wraps,
            // deleting any old file at that index before opening its .LATEST name.
            currentFile = new File(logDir, "mslog." + fileIndex + ".txt");
            currentFile.delete();

            currentFile = new File(logDir, "mslog." + fileIndex
                    + ".LATEST.txt");
            try {
                output = new BufferedOutputStream(
                        new FileOutputStream(currentFile));
            } catch (FileNotFoundException e) {
                Log.w("MSLog", e);
                StreamUtils.closeQuietly(output);
                return ready;
            }

            // Only FileEnc needs a cipher; if it fails, initialize returns false and logging falls
            // back to logcat.
            if (Logger2.targets.contains(Target2.FileEnc)) {
                try {
                    initCipher();
                } catch (Exception e) {
                    Log.w("MSLog", "failed to initialize cipher", e);
                    return ready;
                }
            }
        }

        // Reached directly when no file target is set, so a logcat-only setup always succeeds.
        ready = true;
        return ready;
    }

    public static void verbose(String tag, String msg) {
        log(Log.VERBOSE, tag, msg, null);
    }


    public static void debug(String tag, String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        log(Log.DEBUG, tag, msg, tr);
    }


    public static void info(String tag, String msg) {
        log(Log.INFO, tag, msg, null);
    }


    public static void warn(String tag, String msg) {
        log(Log.WARN, tag, msg, null);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        log(Log.WARN, tag, msg, tr);
    }

    public static void warn(String tag, Throwable tr) {
        log(Log.WARN, tag, null, tr);
    }

    /**
     * Before ready, messages skip the level filter and go to logcat. Afterwards, those below level
     * are dropped, and a call with neither message nor throwable writes nothing. For example, with
     * level WARN, info is dropped and warn reaches every target.
     */
    private static void log(int priority, String tag, String msg, Throwable tr) {
        if (!isEnabled()) {
            logToLogcat(priority, tag, msg, tr);
        } else {
            if (priority >= level) {
                if (msg == null && tr == null)
                    return;
                if (targets.contains(Target2.Logcat))
                    logToLogcat(priority, tag, msg, tr);
                if (targets.contains(Target2.File) || targets.contains(Target2.FileEnc)) {
                    logToFile(priority, tag, msg, tr);
                }
            }
        }
    }

    /**
     * Writes the message, then the throwable's message if any, then its stack trace, each as its
     * own entry at the same priority.
     */
    private static void logToLogcat(int priority, String tag, String msg, Throwable tr) {
        if (msg != null)
            Log.println(priority, tag, msg);
        if (tr != null) {
            if (tr.getMessage() != null)
                Log.println(priority, tag, tr.getMessage());
            Log.println(priority, tag, Log.getStackTraceString(tr));
        }
    }

    /**
     * Class-level synchronization lets only one thread at a time change the shared fileIndex,
     * currentFile and output. Size is checked before writing, so the call that crosses the limit
     * finishes in the old file.
     */
    private static synchronized void logToFile(int priority, String tag, String msg, Throwable tr) {
        // On rotation, the full file loses its .LATEST tag, the index advances and wraps from 9 to
        // 0, any old file there is deleted, and a new .LATEST file opens.
        if (1000 * 1024 <= fileBytes) {
            StreamUtils.closeQuietly(output);
            output = null;
            currentFile.renameTo(new File(currentFile.getParent(), "mslog."
                    + fileIndex + ".txt"));

            fileIndex++;
            if (10 <= fileIndex)
                fileIndex = 0;

            currentFile = new File(logDir, "mslog." + fileIndex + ".txt");
            currentFile.delete();

            currentFile = new File(logDir, "mslog." + fileIndex + ".LATEST.txt");
            try {
                output = new BufferedOutputStream(
                        new FileOutputStream(currentFile));
            } catch (FileNotFoundException e) {
                Log.w("MSLog", e);
                // Later calls then go to logcat, and this message is echoed there unless logcat
                // already received it.
                ready = false;
                if (!targets.contains(Target2.Logcat))
                    logToLogcat(priority, tag, msg, tr);
                return;
            }

            fileBytes = 0;
        }

        String prefix;
        // Computed once, so every line from one call shares the same timestamp and header.
        if (msg != null || tr != null)
            prefix = formatPrefix(priority, tag);
        else
            prefix = null;

        if (msg != null)
            writeLine(prefix + msg + "\n");
        if (tr != null) {
            if (tr.getMessage() != null)
                writeLine(prefix + tr.getMessage() + "\n");
            writeLine(prefix + Log.getStackTraceString(tr) + "\n");
        }
    }

    /**
     * Produces "timestamp : pid/tid : label/tag : ", taking the label from levelLabels at the
     * priority index, e.g. Log.WARN (5) gives W.
     */
    private static String formatPrefix(int priority, String tag) {
        return timestampFormat.format(new Date()) + " : "
                + android.os.Process.myPid() + "/"
                + android.os.Process.myTid() + " : " + levelLabels[priority]
                + "/" + tag + " : ";
    }

    /**
     * Encodes with the default charset and passes the bytes through the cipher when one is set, so
     * fileBytes counts bytes written rather than characters. Output is flushed after every line,
     * and an IOException is only reported to logcat.
     */
    private static void writeLine(String s) {
        byte[] buf = s.getBytes();
        if (cipher != null)
            buf = cipher.update(buf);
        try {
            synchronized (output) {
                output.write(buf);
                fileBytes += buf.length;
            }
            output.flush();
        } catch (IOException e) {
            Log.w("MSLog", e);
        }
    }

}
