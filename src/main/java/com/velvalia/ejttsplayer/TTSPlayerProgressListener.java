package com.velvalia.ejttsplayer;

/***
 * 监听文本的播放进度
 * 
 */
public interface TTSPlayerProgressListener {
	/**
	 * 播放进度发生变化
	 * 
	 * @param nCursorStart
	 *            当前文本开始的光标
	 * @param nProcessLen
	 *            当前文本长度
	 */
	public void onProgressChange(int nCursorStart, int nProcessLen);
}
