// Stands in for the extension library's ExtensionVersion: one entry of the store's listing.
package com.hypersocket.extensions;

public class ExtensionVersion {

	String extensionId, extensionName, version, repository;
	/** The download, relative to the store's root. */
	String url;
	long size;
	ExtensionTarget target;

	public String getExtensionId() {
		return extensionId;
	}

	public String getExtensionName() {
		return extensionName;
	}
}
