/*
 * Drives the extension updater for the desktop agent and mirrors its progress in an SWT dialog.
 * With a Display, the constructor opens a ProgressBarDialog on the UI thread, and each update
 * callback posts a dialog change through doProgress. Without a Display, the callbacks only log.
 * Extensions are resolved from the extension store's repos2 endpoint for the single SSH desktop
 * agent target, with product and customer sent as parameters. The dialog closes on failure, or
 * about two seconds after completion once the final message has been shown.
 */
package com.sshtools.mobile.agent;

import com.hypersocket.extensions.AbstractExtensionUpdater;
import com.hypersocket.extensions.ExtensionHelper;
import com.hypersocket.extensions.ExtensionPlace;
import com.hypersocket.extensions.ExtensionTarget;
import com.hypersocket.extensions.ExtensionVersion;
import com.hypersocket.json.version.HypersocketVersion;
import com.hypersocket.utils.FileUtils;
import com.sshtools.desktop.agent.swt.SWTUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentUpdater extends AbstractExtensionUpdater {
	String customer;
	
	static Logger log = LoggerFactory.getLogger(AgentUpdater.class);
	/**
	 * Built only by the Display constructor and stays null otherwise; that does not matter,
	 * because doProgress then never runs a runnable that touches it.
	 */
	ProgressBarDialog dialog = null;
	Display display = null;
	
	AgentUpdater(String customer) {
		this.customer = customer;
	}
	
	AgentUpdater(Display display, String customer) {
		this(customer);
		this.display = display;
		// syncExec blocks until the UI thread has created the dialog, since SWT widgets may only
		// be built there, so the UI thread's event loop must keep running while this constructor
		// waits.
		display.syncExec(new Runnable(){
			@Override
			public void run() {
				dialog = new ProgressBarDialog(display, "Agent Updater");
				dialog.setProgressText("Checking for updates");
			}
		});
		try {
			// Give the dialog time to show
			Thread.sleep(2000);
		} catch(InterruptedException e) {
		}
	}

	@Override
	public ExtensionPlace getExtensionPlace() {
		return ExtensionPlace.getDefault();
	}

	@Override
	public ExtensionTarget[] getUpdateTargets() {
		return new ExtensionTarget[] { ExtensionTarget.SSH_DESKTOP_AGENT };
	}

	@Override
	public String getVersion() {
		return "current-desktop-ssh-agent";
	}

	@Override
	public boolean hasLocalRepository(String version) {
		return false;
	}

	@Override
	public File getLocalRepositoryFile() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Set<String> getNewFeatures() {
		return Collections.emptySet();
	}

	@Override
	protected boolean getInstallMandatoryExtensions() {
		return true;
	}

	@Override
	protected Map<String, ExtensionVersion> onResolveExtensions(String version)
			throws IOException {
		// A store root R without a trailing slash gets one added, giving R/api/store/repos2;
		// product and customer go along as request parameters.
		Map<String,String> params = new HashMap<String,String>();
		params.put("product", "Desktop SSH Agent");
		params.put("customer", customer);
		return ExtensionHelper.resolveExtensions(true,
				FileUtils.checkEndsWithSlash(getExtensionStoreRoot())
						+ "api/store/repos2",
				new String[] { "sshtools-desktop-agent" }, version,
				HypersocketVersion.getSerial(), params,
				ExtensionPlace.getDefault(), true, null,
				getUpdateTargets());
	}
	
	/**
	 * Every dialog change goes through here so that it runs on the UI thread; with no Display this
	 * does nothing, which makes background checks log-only.
	 */
	protected void doProgress(Runnable r) {
		if(display!=null)
			display.asyncExec(r);
	}
	
	@Override
	protected void onUpdateStart(final long totalBytesExpected) {
		log.info(String.format("Starting update; expecting %d bytes", totalBytesExpected));
		doProgress(new Runnable() {
			@Override
			public void run() {
				dialog.start("Starting update...", totalBytesExpected);
			}
		});
	}

	@Override
	protected void onUpdateProgress(long sincelastProgress,
			final long totalSoFar, final long totalBytesExpected) {
		log.info(String.format("Starting update; downloaded %d of %d bytes", totalSoFar, totalBytesExpected));
		doProgress(new Runnable() {
			@Override
			public void run() {
				// Sets the bar to the running total rather than adding the increment, so each
				// event stands on its own.
				dialog.progress(totalSoFar);
			}
		});
	}

	@Override
	protected void onUpdateFailure(final Throwable e) {
		log.error("Update failed", e);
		doProgress(new Runnable() {
			@Override
			public void run() {
				closeDialog();
				SWTUtil.showError("Update Failed", e.getMessage());
			}
		});
	}

	@Override
	protected void onUpdateComplete(final long totalBytesTransfered, final int totalUpdates) {
		log.info(String.format("Update complete %d extensions, %d bytes", totalUpdates, totalBytesTransfered));
		doProgress(new Runnable() { 
			@Override
			public void run() {
				dialog.progress(totalBytesTransfered);
				if(totalUpdates > 0)
					dialog.setProgressText("Update completed");
				else
					dialog.setProgressText("No update available");
				// The wait runs on its own thread so the UI thread keeps showing the final message
				// for about two seconds before closeDialog posts the close back to it.
				new Thread() {
					public void run() {
						try {
							Thread.sleep(2000);
						} catch(InterruptedException e) {
						}
						closeDialog();
					}
				}.start();
			}
		});
	}
	
	private void closeDialog() {
		doProgress(new Runnable() {
			@Override
			public void run() {
				dialog.close();
			}
		});
	}

	@Override
	protected void onExtensionUpdateComplete(final ExtensionVersion def) {
		log.info(String.format("Completed update of extension %s", def
				.getExtensionId()));
		doProgress(new Runnable() {
			@Override
			public void run() {
				dialog.setProgressText("Updating " + def.getExtensionName());
			}
		});
	}
}
