package com.ellaza.android.query.task;

/**
 * 同步任务接口。
 * 
 */
public interface ISynTask {

	/**
	 * 执行任务。
	 */
	public void execute();

}
