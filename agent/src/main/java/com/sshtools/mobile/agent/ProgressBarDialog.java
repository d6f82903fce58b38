/*
 * A small modal window with a progress bar and a message label, used to show update progress. It
 * must be built on the UI thread. After that, the setters can be called from any thread, because
 * each posts its widget change through asyncExec. setProgressText and progress skip their change
 * once the bar is disposed, so calls that arrive after close are dropped. The main method runs a
 * standalone demo.
 */
package com.sshtools.mobile.agent;

import com.sshtools.desktop.agent.swt.SWTUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class ProgressBarDialog {
	private Label processMessageLabel;
	private Composite progressBarComposite;
	private ProgressBar progressBar = null;
	private Shell shell;
	private Display display = null;
	/**
	 * Read only when createContents builds the bar during the constructor, so changing it later
	 * leaves the existing bar as it is.
	 */
	protected int processBarStyle = SWT.SMOOTH;

	public ProgressBarDialog(Display display, String shellTitle) {
		super();
		this.display = display;
		createContents(shellTitle);
		SWTUtil.center(shell);
		shell.open();
		shell.layout();
	}

	protected void createContents(String title) {
		shell = new Shell(display, SWT.TITLE | SWT.PRIMARY_MODAL);

		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 10;
		shell.setLayout(gridLayout);
		shell.setSize(483, 125);
		shell.setText(title);

		Composite fillerComposite = new Composite(shell, SWT.NONE);
		// This empty row grabs the spare horizontal space and sits above the bar in the grid.
		fillerComposite.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		fillerComposite.setLayout(new GridLayout());

		progressBarComposite = new Composite(shell, SWT.NONE);
		progressBarComposite.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));
		progressBarComposite.setLayout(new FillLayout());

		progressBar = new ProgressBar(progressBarComposite, processBarStyle);

		processMessageLabel = new Label(shell, SWT.NONE);
		processMessageLabel.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));
		processMessageLabel.setText("");

	}

	public void setProgressText(final String text) {
		display.asyncExec(new Runnable() {
			public void run() {
				// The label and bar are both children of the shell, so once close has disposed it,
				// this check also stops the label update.
				if (progressBar.isDisposed()) {
					return;
				} else {
					processMessageLabel.setText(text);
				}

			}
		});
	}

	public void progress(final long value) {
		display.asyncExec(new Runnable() {
			public void run() {
				if (progressBar.isDisposed()) {
					return;
				} else {
					progressBar.setSelection((int)value);
				}
			}
		});
	}

	/**
	 * Sets the bar's maximum so that later progress values share the unit of total, which is bytes
	 * when AgentUpdater drives it.
	 */
	public void start(final String text, final long total) {

		shell.getDisplay().asyncExec(new Runnable() {
			public void run() {
				processMessageLabel.setText(text);
				progressBar.setMaximum((int)total);
			}
		});

	}

	public void finished() {

		shell.getDisplay().asyncExec(new Runnable() {

			public void run() {
				shell.close();
			}

		});

	}

	public void setProcessBarStyle(boolean pStyle) {
		if (pStyle) {
			processBarStyle = SWT.SMOOTH;
		} else {
			processBarStyle = SWT.NONE;
		}
	}

	// For Test only
	public static void main(String args[]) {
		try {
			Display display = Display.getDefault();
			final Shell shell1 = new Shell(display);

			display.asyncExec(new Runnable() {
				public void run() {
					final ProgressBarDialog dialog = new ProgressBarDialog(Display.getDefault(), "Agent Updater");
					Thread progressThread = new Thread() {
						public void run() {
							dialog.start("Starting update", 100);
							try {
								Thread.sleep(3000);
							} catch (InterruptedException e) {
							}
							// Moves the bar from 0 to 100 in 101 steps half a second apart, about
							// 50 seconds after the three-second pause.
							for (int i = 0; i <= 100; i++) {
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
								}
								dialog.progress(i);
							}
							dialog.finished();
						}

					};
					progressThread.start();
				}
			});

			shell1.layout();

			while (!shell1.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void close() {
		display.asyncExec(new Runnable() {
			
			@Override
			public void run() {
				shell.close();
				// Disposing after closing releases the shell and its child widgets, which is what
				// the isDisposed checks in the setters look for.
				shell.dispose();
			}
		});
		
	}

}
