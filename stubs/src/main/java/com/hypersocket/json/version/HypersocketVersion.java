// Stands in for the extension library's HypersocketVersion: the serial of this installation.
package com.hypersocket.json.version;

import java.util.UUID;
import java.util.prefs.Preferences;

public class HypersocketVersion {

	/** An id of this installation, made on first use and kept in the user's preferences. */
	public static String getSerial() {
		Preferences prefs = Preferences.userNodeForPackage(HypersocketVersion.class);
		String serial = prefs.get("serial", null);
		if (serial == null)
			prefs.put("serial", serial = UUID.randomUUID().toString());
		return serial;
	}
}
