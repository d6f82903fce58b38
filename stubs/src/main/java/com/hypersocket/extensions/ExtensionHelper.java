// Stands in for the extension library's ExtensionHelper: reads the extension store's listing.
package com.hypersocket.extensions;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.google.gson.Gson;

public class ExtensionHelper {

	/**
	 * GETs the listing at url, a JSON array of extension versions, and returns the entries of the
	 * given repositories and targets by extension id, in the listing's order. The flags, the place
	 * and the features are not sent: the listing depends on the query alone.
	 */
	public static Map<String, ExtensionVersion> resolveExtensions(boolean officialOnly, String url,
			String[] repos, String version, String serial, Map<String, String> params, ExtensionPlace place,
			boolean mandatory, Set<String> features, ExtensionTarget... targets) throws IOException {
		StringBuilder query = new StringBuilder("?version=" + encode(version) + "&serial=" + encode(serial)
				+ "&repos=" + encode(String.join(",", repos)) + "&targets=" + encode(Arrays.toString(targets)));
		for (Map.Entry<String, String> param : params.entrySet())
			query.append('&').append(encode(param.getKey())).append('=').append(encode(param.getValue()));
		Map<String, ExtensionVersion> extensions = new LinkedHashMap<>();
		try (Reader in = new InputStreamReader(new URL(url + query).openStream(), StandardCharsets.UTF_8)) {
			for (ExtensionVersion ext : new Gson().fromJson(in, ExtensionVersion[].class))
				if (Arrays.asList(repos).contains(ext.repository) && Arrays.asList(targets).contains(ext.target))
					extensions.put(ext.extensionId, ext);
		}
		return extensions;
	}

	static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
