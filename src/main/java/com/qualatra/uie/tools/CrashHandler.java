/*
 * A singleton that init installs as the default handler. On an uncaught exception it writes the
 * time, package, thread name and stack trace to logcat and to the log file, then hands the crash
 * to the handler that was in place before. init must run before any crash, because saveCrashInfo
 * reads the stored context.
 */
package com.qualatra.uie.tools;

import android.content.Context;

import com.qualatra.uie.tools.log.LogUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 未捕获异常处理：把崩溃信息写入日志文件，再交给系统默认的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";

	private static final CrashHandler INSTANCE = new CrashHandler();

	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;
	private boolean mInited;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * The handler found at the first init is the one crashes are passed on to, so a later init never
	 * makes the handler pass crashes on to itself.
	 */
	public void init(Context context) {
		mContext = context;
		if (!mInited) {
			mInited = true;
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The crash is saved before it is passed on, since the previous handler usually ends the
		// process.
		saveCrashInfo(thread, ex);
		// If no handler existed before the first init, the crash is only recorded here.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveCrashInfo(Thread thread, Throwable ex) {
		StringWriter writer = new StringWriter();
		ex.printStackTrace(new PrintWriter(writer));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		String info = sdf.format(new Date()) + ":CRASH###" + mContext.getPackageName() + " " + thread.getName()
				+ ">>>" + writer.toString();
		LogUtils.e(TAG, info);
		FileUtil.saveToFile(FileUtil.LOG_SAVE_PATH, info);
	}
}
