// Stands in for the extension library's ExtensionPlace: the folder that extensions are installed in.
package com.hypersocket.extensions;

import java.io.File;

public class ExtensionPlace {

	final File dir;

	ExtensionPlace(File dir) {
		this.dir = dir;
	}

	/** The folder named by the system property extension.place, else ~/.desktop-agent/extensions. */
	public static ExtensionPlace getDefault() {
		return new ExtensionPlace(new File(System.getProperty("extension.place",
				System.getProperty("user.home") + "/.desktop-agent/extensions")));
	}
}
