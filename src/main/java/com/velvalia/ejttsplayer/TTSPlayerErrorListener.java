package com.velvalia.ejttsplayer;

/**
 * 监听播放是否出现错误
 * 
 * 
 */
public interface TTSPlayerErrorListener {
	/**
	 * 出现错误
	 * 
	 * @param nError
	 *            错误值
	 */
	public void onError(int nError);
}
