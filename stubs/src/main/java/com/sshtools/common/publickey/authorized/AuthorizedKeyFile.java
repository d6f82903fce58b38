// Stands in for the SSH library's AuthorizedKeyFile: the lines of an authorized_keys file.
package com.sshtools.common.publickey.authorized;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sshtools.common.ssh.components.SshPublicKey;

public class AuthorizedKeyFile {

	List<String> lines = new ArrayList<>();

	public void load(InputStream in) throws IOException {
		lines.addAll(new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().toList());
	}

	public void addKey(SshPublicKey key, String comment) {
		lines.add(key.algorithm() + " " + key.encoded() + " " + comment);
	}

	public String getFormattedFile() {
		StringBuilder file = new StringBuilder();
		for (String line : lines)
			file.append(line).append('\n');
		return file.toString();
	}
}
