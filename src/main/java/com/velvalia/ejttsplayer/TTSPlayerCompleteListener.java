package com.velvalia.ejttsplayer;

/**
 * 监听是否播放成功完成
 * 
 */
public interface TTSPlayerCompleteListener {
	/**
	 * 成功完成播放
	 */
	public void onComplete();
}
