package com.sshtools.desktop.agent.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Static helpers for the agent's SWT windows.
 */
public class SWTUtil {

	/** Puts the shell in the middle of the primary monitor. */
	public static void center(Shell shell) {
		Rectangle area = shell.getDisplay().getPrimaryMonitor().getBounds();
		Point size = shell.getSize();
		// Centers on the primary monitor's bounds, so the offsets work on a monitor that does not
		// start at 0,0. For example, a 1920x1080 monitor at 0,0 and a 483x125 shell give 718,477.
		shell.setLocation(area.x + (area.width - size.x) / 2, area.y + (area.height - size.y) / 2);
	}

	/** Shows an error message box; it must run on the UI thread. */
	public static void showError(String title, String message) {
		// MessageBox.open blocks until the box is closed, so the temporary parent shell is
		// disposed only after that.
		Shell shell = new Shell(Display.getDefault());
		MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
		box.setText(title);
		box.setMessage(message);
		box.open();
		shell.dispose();
	}
}
