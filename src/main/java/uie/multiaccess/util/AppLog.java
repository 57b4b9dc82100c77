/*
 * Logging front end over SLF4J. Each level method checks whether its level is enabled. It then
 * formats the message printf-style in the US locale and appends the simple class, method, file and
 * line of the code that called AppLog. The exception variants log a full stack trace instead of a
 * message.
 */
package uie.multiaccess.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppLog {
    /**
     * Application-wide TAG for logging.
     */
    public static String appTag = "UMA";

    /**
     * Application-wide TAG for MQTT logging.
     */
    public static String mqttTag = "UMA/MQTT";

    /**
     * Application-wide TAG for RTSP logging.
     */
    public static String rtspTag = "UMA/RTSP";

    /**
     * Built once from appTag when the class loads, so changing appTag later does not rename this
     * logger.
     */
    private static Logger logger = LoggerFactory.getLogger(appTag);

    /**
     * Gets application-wide logger.
     *
     * @return Logger instance
     */
    public static Logger getLogger() {
        return logger;
    }

    /**
     * Gets a logger by specified logger-name.
     * @param name name of the logger
     * @return Logger instance
     */
    public static Logger getLoggerFor(String name) {
        // A null name yields null instead of a logger.
        return (name != null) ? LoggerFactory.getLogger(name) : null;
    }

    public static void trace(String message, Object... args) {
        // Checking the level first means the stack walk and formatting in formatMessage are
        // skipped when trace output is off; the other level methods do the same.
        if (logger.isTraceEnabled()) {
        	logger.trace(formatMessage(message, args));
        }
    }

    public static void info(String message, Object... args) {
        if (logger.isInfoEnabled()) {
            logger.info(formatMessage(message, args));
        }
    }

    public static void debug(String message, Object... args) {
        if (logger.isDebugEnabled()) {
            logger.debug(formatMessage(message, args));
        }
    }

    public static void warn(String message, Object... args) {
        if (logger.isWarnEnabled()) {
            logger.warn(formatMessage(message, args));
        }
    }

    public static void error(String format, Object... args) {
        if (logger.isErrorEnabled()) {
            logger.error(formatMessage(format, args));
        }
    }

    public static void debugException(Throwable e) {
        if (logger.isDebugEnabled()) {
            // The trace is passed as the argument to %s, not as the format, so percent signs
            // inside it are printed literally.
            logger.debug(formatMessage("%s", Log.getStackTraceString(e)));
        }
    }

    public static void warnException(Throwable e) {
        if (logger.isWarnEnabled()) {
            logger.warn(formatMessage("%s", Log.getStackTraceString(e)));
        }
    }

    public static void errorException(Throwable e) {
        if (logger.isErrorEnabled()) {
            logger.error(formatMessage("%s", Log.getStackTraceString(e)));
        }
    }

    public static String stackTraceToString(Exception exception) {
        StringWriter writer = new StringWriter();
        exception.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    private static String formatMessage(String message, Object... args) {
        if (args != null) {
            message = String.format(Locale.US, message, args);
        }
        String className = "<unknown>";
        StackTraceElement[] traces = (new Throwable()).fillInStackTrace().getStackTrace();
        // Frame 0 is formatMessage and frame 1 is the AppLog method that called it, so index 2 is
        // the code that called AppLog.
        for (int i = 2; i < traces.length; i++) {
            if (traces[i].getClass().equals(AppLog.class)) {
                continue;
            }

            String temp = traces[i].getClassName();
            temp = temp.substring(temp.lastIndexOf('.') + 1);
            temp = temp.substring(temp.lastIndexOf('$') + 1);
            temp = temp.concat("." + traces[i].getMethodName());
            className = temp.concat("(" + traces[i].getFileName() + ":" + traces[i].getLineNumber() + ")");

            break;
        }

        // Gives, for example, connected (at Bar.run(Foo.java:42)), or uses <unknown> if no frame
        // was found.
        message = String.format(Locale.US, "%s (at %s)", message, className);
        return message;
    }
}
