// Stands in for the extension library's ExtensionTarget: what an extension is built for.
package com.hypersocket.extensions;

public enum ExtensionTarget {
	SSH_DESKTOP_AGENT
}
