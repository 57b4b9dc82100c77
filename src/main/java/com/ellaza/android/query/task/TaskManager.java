/*
 * Runs submitted tasks one at a time, in submission order, on a single background thread started
 * when the singleton is first used. Tasks wait in a bounded queue of 10, so addTask blocks while
 * the queue is full.
 */
package com.ellaza.android.query.task;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * 同步任务管理器。采用阻塞队列实现同步任务处理。
 * 
 */
public class TaskManager {
	private static int QUEUE_CAPACITY = 10;
	
	private BlockingQueue<ISynTask> taskQueue;
	
	private TaskManager() {
		taskQueue = new ArrayBlockingQueue<ISynTask>(QUEUE_CAPACITY);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				for (;;) {
					try {
						taskQueue.take().execute();
						// Adds a pause of 100 ms after each task before the next one is taken.
						Thread.sleep(100);
					} catch (InterruptedException e) {
						// An interrupt is rethrown unchecked, which ends the worker loop.
						throw new RuntimeException(e);
					}
				}
			}
		}).start();
	}
	
	private static final class InstanceHolder {
		private static final TaskManager INSTANCE = new TaskManager();
	}
	
	public static TaskManager getInstance() {
		return InstanceHolder.INSTANCE;
	}
	
	public void addTask(ISynTask task) throws InterruptedException{
		taskQueue.put(task);
	}
}
