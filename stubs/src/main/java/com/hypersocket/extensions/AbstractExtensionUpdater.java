// Stands in for the extension library's AbstractExtensionUpdater: installs what the extension store
// lists and the extension place does not hold, reporting through the hooks that a subclass writes.
package com.hypersocket.extensions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.hypersocket.utils.FileUtils;

public abstract class AbstractExtensionUpdater {

	public abstract ExtensionPlace getExtensionPlace();

	public abstract ExtensionTarget[] getUpdateTargets();

	public abstract String getVersion();

	public abstract boolean hasLocalRepository(String version);

	public abstract File getLocalRepositoryFile();

	public abstract Set<String> getNewFeatures();

	protected abstract boolean getInstallMandatoryExtensions();

	protected abstract Map<String, ExtensionVersion> onResolveExtensions(String version) throws IOException;

	protected abstract void onUpdateStart(long totalBytesExpected);

	protected abstract void onUpdateProgress(long sinceLastProgress, long totalSoFar, long totalBytesExpected);

	protected abstract void onUpdateFailure(Throwable e);

	protected abstract void onUpdateComplete(long totalBytesTransfered, int totalUpdates);

	protected abstract void onExtensionUpdateComplete(ExtensionVersion def);

	/** The store's root URL, from the system property extension.store. */
	public String getExtensionStoreRoot() {
		return System.getProperty("extension.store", "http://localhost:8000/");
	}

	/** Says whether the store lists anything that is not installed, downloading nothing. */
	public boolean checkForUpdates() throws IOException {
		return !resolveUpdates().isEmpty();
	}

	/** Installs every listed extension that is not installed at its listed version. */
	public boolean update() throws IOException {
		try {
			List<ExtensionVersion> updates = resolveUpdates();
			long total = 0, done = 0;
			for (ExtensionVersion ext : updates)
				total += ext.size;
			onUpdateStart(total);
			for (ExtensionVersion ext : updates) {
				File file = getFile(ext), folder = file.getParentFile();
				File part = new File(folder.getParentFile(), ext.extensionId + ".part");
				folder.mkdirs();
				try (InputStream in = new URL(FileUtils.checkEndsWithSlash(getExtensionStoreRoot()) + ext.url).openStream();
						OutputStream out = new FileOutputStream(part)) {
					byte[] buf = new byte[65536];
					for (int n; (n = in.read(buf)) != -1; onUpdateProgress(n, done += n, total))
						out.write(buf, 0, n);
				}
				// The new version replaces the older ones
				for (File old : folder.listFiles())
					old.delete();
				Files.move(part.toPath(), file.toPath());
				onExtensionUpdateComplete(ext);
			}
			onUpdateComplete(done, updates.size());
			return !updates.isEmpty();
		} catch (IOException e) {
			onUpdateFailure(e);
			throw e;
		}
	}

	List<ExtensionVersion> resolveUpdates() throws IOException {
		List<ExtensionVersion> updates = new ArrayList<>();
		for (ExtensionVersion ext : onResolveExtensions(getVersion()).values())
			if (!getFile(ext).exists())
				updates.add(ext);
		return updates;
	}

	/** Where an extension's version is installed: the place's folder of that extension. */
	File getFile(ExtensionVersion ext) {
		return new File(getExtensionPlace().dir, ext.extensionId + "/" + ext.extensionId + "-" + ext.version + ".jar");
	}
}
