/*
 * Drives the agent's start, its update check, its progress dialog and its polling against a local
 * HTTP server that plays the extension store. The server answers any path ending in repos2 with
 * the static listing, and every other path with the six bytes of "sample". A test chooses the
 * store's contents by setting listing before it runs. System properties point the code at the
 * server and at a fresh extension place.
 */
package com.sshtools.mobile.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/**
 * The agent's start, its updates and its dialog, with the JDK's HTTP server as the extension store.
 * The tests run in name order, so that the agent's start runs before any other test leaves windows
 * on the display.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainTest {
	/**
	 * Two entries: the first, in the agent's repository, gives size 6, the length of the server's
	 * download; the second sits in another repository and is expected never to be installed.
	 */
	static final String NEW = "[{\"extensionId\": \"sample\", \"extensionName\": \"Sample\", \"version\": \"1.0\", "
			+ "\"url\": \"sample.jar\", \"size\": 6, \"repository\": \"sshtools-desktop-agent\", \"target\": \"SSH_DESKTOP_AGENT\"}, "
			+ "{\"extensionId\": \"other\", \"version\": \"1.0\", \"url\": \"sample.jar\", \"repository\": \"other\", \"target\": \"SSH_DESKTOP_AGENT\"}]";
	/**
	 * checking holds the dialog's label text as it stood while a listing request was served.
	 */
	static String listing, checking;
	static Display watched;
	boolean restarted, shutDown;
	String shown = "";

	@Rule
	public TemporaryFolder place = new TemporaryFolder();

	@BeforeClass
	public static void startStore() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below for the store URL.
		HttpServer store = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		store.createContext("/", exchange -> {
			boolean asksListing = exchange.getRequestURI().getPath().endsWith("repos2");
			if (watched != null && asksListing) {
				// What the dialog says while the store is asked, read on the UI thread
				CompletableFuture<String> seen = new CompletableFuture<>();
				// The handler runs on the server's thread, so the label is read through asyncExec;
				// after five seconds without the UI thread, completeOnTimeout gives an empty
				// string and the request is still answered.
				watched.asyncExec(() -> seen.complete(((Label) watched.getShells()[0].getChildren()[2]).getText()));
				checking = seen.completeOnTimeout("", 5, TimeUnit.SECONDS).join();
			}
			byte[] body = (asksListing ? listing : "sample").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		store.start();
		System.setProperty("extension.store", "http://localhost:" + store.getAddress().getPort());
	}

	@Before
	public void usePlace() {
		System.setProperty("extension.place", place.getRoot().getPath());
	}

	@Test
	public void agentRunsUntilItsWindowCloses() throws Exception {
		listing = "[]";
		Display display = Display.getDefault();
		// After five seconds every open shell is closed and its title recorded; only the agent
		// window is expected then, and closing it must end runApplication with a shutdown.
		display.timerExec(5000, () -> {
			for (Shell shell : display.getShells()) {
				shown += shell.getText();
				shell.close();
			}
		});
		// Set only around this run, so the handler inspects the dialog in this test alone.
		watched = display;
		Main.runApplication(() -> restarted = true, () -> shutDown = true, null);
		watched = null;
		assertEquals("Checking for updates", checking);
		assertEquals("Desktop SSH Agent", shown);
		assertTrue(shutDown);
		assertFalse(restarted);
		assertTrue(display.isDisposed());
		assertTrue(UpdateProcess.scheduledPool.isShutdown());
	}

	@Test
	public void dialogDemoShowsProgress() {
		Display display = Display.getDefault();
		display.timerExec(5000, () -> {
			for (Shell shell : display.getShells()) {
				if (shell.getText().equals("Agent Updater")) {
					ProgressBar bar = (ProgressBar) ((Composite) shell.getChildren()[1]).getChildren()[0];
					shown = bar.getMaximum() + " " + (bar.getSelection() > 0);
				}
				shell.dispose();
			}
		});
		ProgressBarDialog.main(null);
		assertEquals("100 true", shown);
	}

	@Test
	public void newExtensionIsInstalledAndRestarts() throws Exception {
		listing = NEW;
		// An older version in the extension's folder, which the install is expected to delete.
		File old = new File(place.getRoot(), "sample/sample-0.9.jar");
		old.getParentFile().mkdirs();
		old.createNewFile();
		Main.runApplication(() -> restarted = true, () -> shutDown = true, null);
		assertTrue(restarted);
		assertNull(Main.instance.agentProcess);
		assertFalse(old.exists());
		assertEquals("sample", Files.readString(new File(place.getRoot(), "sample/sample-1.0.jar").toPath()));
		assertFalse(new File(place.getRoot(), "other").exists());
	}

	@Test
	public void pollRestartsOnlyWhenSomethingIsNew() throws Exception {
		// Without runApplication, the static restart callback is set directly and no instance from
		// an earlier test is left.
		Main.instance = null;
		Main.restartCallback = () -> restarted = true;
		listing = "[]";
		new UpdateProcess().run();
		assertFalse(restarted);
		listing = NEW;
		new UpdateProcess().run();
		assertTrue(restarted);
		// Though the second poll found something new, the place stays empty: polling only checks.
		assertEquals(0, place.getRoot().list().length);
	}

	@Test
	public void updateSkipsInstalledVersionsAndFailsWithoutStore() throws Exception {
		listing = NEW;
		File installed = new File(place.getRoot(), "sample/sample-1.0.jar");
		installed.getParentFile().mkdirs();
		Files.writeString(installed.toPath(), "installed");
		// The listed 1.0 jar is already there, so nothing is downloaded and update gives false.
		assertFalse(new AgentUpdater("customer").update());
		assertEquals("installed", Files.readString(installed.toPath()));
		// This property is never restored; the test runs last by name, so no later test sees it.
		System.setProperty("extension.store", "http://localhost:1/");
		Display display = Display.getDefault();
		// Disposes any shell that the failure opens, so the update cannot wait on it.
		display.timerExec(5000, () -> {
			for (Shell shell : display.getShells())
				shell.dispose();
		});
		assertFalse(new UpdateProcess().update(display));
	}
}
