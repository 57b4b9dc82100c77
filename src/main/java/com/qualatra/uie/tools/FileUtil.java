/*
 * Holds the app's paths under external storage and two writers: one copies an asset to a path, the
 * other appends lines to a text file. Both create missing parent directories first. Both report IO
 * failures only to the log, so callers get no sign that a write failed.
 */
package com.qualatra.uie.tools;

import android.content.Context;
import android.os.Environment;

import com.qualatra.uie.tools.log.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具类：日志文件、音乐封面目录和资源文件的拷贝
 */
public class FileUtil {
	private static final String TAG = "FileUtil";

	/**
	 * This is worked out once, when the class loads, from the external storage directory at that
	 * moment.
	 */
	private static final String APP_PATH = Environment.getExternalStorageDirectory().getPath() + "/WS_Map/app";
	/** 音乐封面图片目录，以"/"结尾，文件名直接拼在后面 */
	public static final String MUSIC_PIC_PATH = APP_PATH + "/music/";
	/** 错误日志文件 */
	public static final String LOG_SAVE_PATH = APP_PATH + "/log/uie_log.txt";
	/** 测试日志文件 */
	public static final String TEST_LOG_PATH = APP_PATH + "/log/uie_test_log.txt";

	/**
	 * 把assets中的文件拷贝到destPath。isCover为false时，已存在的文件保持不变。
	 */
	public static void copyAssetsToSdcard(Context context, String assetName, String destPath, boolean isCover) {
		File destFile = new File(destPath);
		// With isCover true an existing file is overwritten from the start, not appended to.
		if (destFile.exists() && !isCover) {
			return;
		}
		File parent = destFile.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getAssets().open(assetName);
			out = new FileOutputStream(destFile);
			// The copy runs in 8 KB chunks; read returns -1 at the end of the stream.
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.flush();
		} catch (IOException e) {
			LogUtils.e(TAG, e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				LogUtils.e(TAG, e);
			}
		}
	}

	/**
	 * 在文件末尾追加一行，目录不存在时先创建
	 */
	public static synchronized void saveToFile(String path, String line) {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		FileWriter writer = null;
		try {
			// Append mode adds to what is already there. The method is synchronized on the class,
			// so lines from threads of this process, such as the crash handler, are not mixed.
			writer = new FileWriter(file, true);
			writer.write(line + "\n");
		} catch (IOException e) {
			LogUtils.e(TAG, e);
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				LogUtils.e(TAG, e);
			}
		}
	}
}
