/*
 * Runs a subclass's doInBackground once on a shared executor and exposes its result through the
 * Future interface. execute hands this object to the executor, whose thread calls run, which
 * drives an internal FutureTask. That task calls doInBackground and calls onDone when it finishes,
 * fails or is cancelled. The executor is static, so setExecutor affects every task started
 * afterwards.
 */
package com.dalvavan.microserver;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class BackgroundTask<V> implements Runnable, Future<V> {
	/**
	 * Starts a new thread for each task.
	 */
	private static final Executor DEFAULT_EXECUTOR = new Executor() {
		@Override
		public void execute(Runnable command) {
			new Thread(command).start();
		}
	};
	private static Executor executor = DEFAULT_EXECUTOR;
	
	public static synchronized void setExecutor(Executor executor) {
		BackgroundTask.executor = executor;
	}

	/**
	 * The FutureTask stores the result or thrown exception for get; overriding done routes every
	 * completion, cancellation included, to onDone.
	 */
	private final FutureTask<V> task = new FutureTask<V>(new Callable<V>(){
		public V call() throws Exception {
			return doInBackground();
		}
	}) {
		@Override
		protected void done() {
			onDone();
		}
	};
	private boolean started;
	
	/**
	 * The started flag turns repeated calls into no-ops, so each instance is submitted at most
	 * once.
	 */
	public synchronized void execute() {
		if (! started) {
			executor.execute(this);
			started = true;
		}
	}

	protected void onDone() {
	}

	abstract protected V doInBackground() throws Exception;

	public void run() {
		task.run();
	}

	public boolean cancel(boolean mayInterruptIfRunning) {
		return task.cancel(mayInterruptIfRunning);
	}

	public boolean isCancelled() {
		return task.isCancelled();
	}

	public boolean isDone() {
		return task.isDone();
	}

	public V get() throws InterruptedException, ExecutionException {
		return task.get();
	}

	public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		return task.get(timeout, unit);
	}
	
}
