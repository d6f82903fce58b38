/*
 * Entry point that runs an update check before starting the agent and routes restart and shutdown
 * through replaceable callbacks. runApplication stores the callbacks and builds the single Main
 * instance. start then either restarts after an installed update, or begins the daily poll
 * followed by the MobileAgent, whose quit also stops the poll. The default callbacks end the JVM
 * with status 99 for restart and 0 for shutdown.
 */
package com.sshtools.mobile.agent;

import java.io.IOException;

import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

	static Logger log = LoggerFactory.getLogger(Main.class);

	static Runnable restartCallback, shutdownCallback;
	static Main instance = null;
	
	MobileAgent agentProcess;
	UpdateProcess updater;

	public static void restart() {
		if (instance != null) {
			instance.stop();
		}
		// restartCallback is set only by runApplication, so restart must not be called before it.
		restartCallback.run();
	}

	public static void shutdown() {
		if (instance != null) {
			instance.stop();
		}
		if (shutdownCallback != null)
			shutdownCallback.run();
	}

	public static void runApplication(Runnable restartCallback,
			Runnable shutdownCallback, String[] args) throws IOException {
		Main.restartCallback = restartCallback;
		Main.shutdownCallback = shutdownCallback;
		try {
			instance = new Main();
			instance.start();
		} catch (Throwable e) {
			e.printStackTrace();
			log.error("Failed to start Desktop Agent", e);
		}
	}

	public static void main(String[] args) throws Exception {
		runApplication(new DefaultRestartCallback(),
				new DefaultShutdownCallback(), args);
	}

	public void start() {
		// Checks for updates first and restarts if one was installed.
		// Otherwise a daily update poll is started, followed by the
		// MobileAgent itself.
		try {
			Display display = Display.getDefault();
			try {
				updater = new UpdateProcess();
				
				// Check for updates now
				if (updater.update(display)) {
					restart();
					// Reached only if the restart callback returns; the agent is then not started.
					return;
				} else {
					// Check for updates every day
					updater.startDailyPoll();
				}
			} catch (IOException e) {
				log.error("Failed to create UpdateProcess");
			}

			agentProcess = new MobileAgent(display,
					restartCallback, shutdownCallback) {

				// Stops the poll before the agent quits, so a scheduled check cannot restart an
				// agent that is shutting down.
				public void quit(boolean killSWT) {
					if (updater != null)
						updater.kill();
					super.quit(killSWT);
				}
			};

		} catch (IOException e) {
			log.error("Failed to start agent process", e);
		}
	}

	public void stop() {
		if(updater!=null)
			updater.kill();
		if(agentProcess!=null)
			agentProcess.quit(false);
	}

	static class DefaultRestartCallback implements Runnable {
		@Override
		public void run() {
			if (log.isInfoEnabled())
				log.info("Restarting");
			System.exit(99);
		}
	}

	static class DefaultShutdownCallback implements Runnable {
		@Override
		public void run() {
			if (log.isInfoEnabled())
				log.info("Shutting down");
			System.exit(0);
		}
	}
}
