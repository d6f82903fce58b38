// Stands in for the extension library's FileUtils: the one member that the agent calls.
package com.hypersocket.utils;

public class FileUtils {

	public static String checkEndsWithSlash(String path) {
		return path.endsWith("/") ? path : path + "/";
	}
}
