/*
 * Runs the agent's update checks: a blocking check at start-up that shows a progress dialog, and a
 * daily background check that restarts the application when it finds an update. The start-up check
 * runs on a pool thread while the calling UI thread keeps dispatching events. This is needed
 * because the AgentUpdater constructor waits on the UI thread through syncExec.
 */
package com.sshtools.mobile.agent;

import com.sshtools.desktop.agent.AbstractAgentProcess;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateProcess extends AbstractAgentProcess implements Runnable {

	static Logger log = LoggerFactory.getLogger(UpdateProcess.class);
	
	static ScheduledExecutorService scheduledPool;
	
	UpdateProcess() throws IOException {
	}

	public boolean update(Display display) {
		// Check for updates
		// on another thread, while this, the UI thread, runs the dialog's events
		CompletableFuture<Boolean> updated = CompletableFuture.supplyAsync(() -> {
			try {
				AgentUpdater updater = new AgentUpdater(display, username);
				return updater.update();
			} catch (IOException e) {
				log.error("Update failed", e);
				return false;
			}
		});
		// Wakes the UI thread if it is asleep waiting for events, so the loop notices isDone
		// promptly.
		updated.whenComplete((result, e) -> display.wake());
		MobileAgent.runUntil(display, updated::isDone);
		return updated.join();
	}

	public void startDailyPoll() {
		scheduledPool = Executors.newScheduledThreadPool(4);
		// The first run comes one day after start, then one day after each run ends; the pool is
		// static, so kill shuts down only the most recently created one.
		scheduledPool.scheduleWithFixedDelay(this, 1, 1, TimeUnit.DAYS);
	}

	@Override
	public void run() {
		if (checkForUpdate()) {
			kill();
			Main.restart();
		}
	}

	private boolean checkForUpdate() {
		try {
			AgentUpdater updater = new AgentUpdater(username);
			return updater.checkForUpdates();
		} catch (IOException e) {
			log.error("Update check failed", e);
			return false;
		}
	}

	public void kill() {
		if (scheduledPool != null) {
			scheduledPool.shutdownNow();
		}
	}
}
