package com.sshtools.mobile.agent;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The agent: its window, opened after the update check, runs on the display's event loop until it
 * is disposed. Closing the window quits the agent and runs the shutdown callback.
 */
public class MobileAgent {

	Display display;
	Shell shell;
	boolean closed;

	/**
	 * The constructor runs the event loop itself and returns only once the window is disposed, so
	 * it must be called on the display's UI thread.
	 */
	public MobileAgent(Display display, Runnable restartCallback, Runnable shutdownCallback) throws IOException {
		this.display = display;
		// The window opens once the update check's dialog has closed
		runUntil(display, () -> display.getShells().length == 0);
		shell = new Shell(display);
		shell.setText("Desktop SSH Agent");
		// Only a user's close sets this flag. A dispose through quit(false) ends the loop without
		// running quit(true) or the shutdown callback.
		shell.addListener(SWT.Close, e -> closed = true);
		shell.open();
		runUntil(display, shell::isDisposed);
		if (closed) {
			quit(true);
			shutdownCallback.run();
		}
	}

	/** Runs the display's events on its UI thread until done. */
	static void runUntil(Display display, BooleanSupplier done) {
		// The condition is checked before each event, so a condition that is already true returns
		// without dispatching anything.
		while (!done.getAsBoolean())
			if (!display.readAndDispatch())
				display.sleep();
	}

	/**
	 * Disposes the window on the UI thread, and the Display as well when killSWT is true. It may be
	 * called from any thread.
	 */
	public void quit(boolean killSWT) {
		// syncExec blocks the caller until the UI thread has run this, and it runs at once when
		// called on the UI thread.
		display.syncExec(() -> {
			shell.dispose();
			if (killSWT)
				display.dispose();
		});
	}
}
