/*
 * Runs doRun on the framework's work thread pool while keeping at most one run per task in flight.
 * run claims the running flag with compareAndSet and returns doing nothing if it is already set;
 * the flag is released when doRun ends or throws, or when submitting fails.
 */
package com.brasavo.framework;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 使用Runnable抽象而已。
 */
public abstract class JobTask implements Runnable {
	
	private AtomicBoolean running = new AtomicBoolean(false);

	@Override
	public void run() {
		try {
			if (running.compareAndSet(false, true)) {
				asynRun();
			}
		} catch (Throwable ex) {
			running.set(false);
			LogUtil.getLog().error("", ex);
		}
	}

	protected void setRunning(boolean r) {
		this.running.set(r);
	}

	public boolean isRunning() {
		return running.get();
	}

	protected abstract void doRun()
			throws Exception;

	private void asynRun() {
		try {
			FrameworkContextUtil.getFrameworkContext().getWorkThreadPool().submit(new Runnable() {
				@Override
				public void run() {
					try {
						doRun();
					} catch (Throwable ex) {
						LogUtil.getLog().error("", ex);
					} finally {
						running.set(false);
					}
				}
			});
		} catch (Exception ex) {
			running.set(false);
			LogUtil.getLog().error("", ex);
		}

	}
}
