/*
 * Extends the shell terminal connection so that, after a login that did not use public key
 * authentication, the user can add agent keys to the server's authorized_keys. Once the inherited
 * authentication returns, it asks a yes/no question and downloads .ssh/authorized_keys over SCP.
 * It then lists the supplied keys with fingerprints and comments, collects the user's choices and
 * uploads the merged file. Whenever the inherited authentication returns, the session is then
 * disconnected.
 */
package com.sshtools.mobile.agent.term;

import com.maverick.scp.ScpClientIO;
import com.maverick.ssh.SshKeyUtils;
import com.maverick.ssh2.Ssh2Client;
import com.sshtools.common.publickey.authorized.AuthorizedKeyFile;
import com.sshtools.common.ssh.ChannelOpenException;
import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshPublicKey;
import com.sshtools.mobile.agent.JsonConnection;
import com.sshtools.mobile.agent.MobileAgent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PublicKeyConfiguringConnector extends ShellTerminalConnector {
	/**
	 * Maps each public key to the comment stored with it in authorized_keys; iteration order sets
	 * the numbering shown to the user.
	 */
	Map<SshPublicKey, String> keys;

	public PublicKeyConfiguringConnector(MobileAgent app, JsonConnection conn, Map<SshPublicKey, String> keys) {
		super(app, conn);
		this.keys = keys;
	}

	public PublicKeyConfiguringConnector(MobileAgent app, String hostname, int port, String user,
			Map<SshPublicKey, String> keys) {
		super(app, hostname, port, user);
		this.keys = keys;
	}

	@Override
	protected void authenticate(Ssh2Client ssh) throws SshException, IOException {
		super.authenticate(ssh);

		try {
			// Setup is offered only when the server lists publickey but the session authenticated
			// some other way.
			if (ssh.isConnected() && ssh.isAuthenticated() && availableAuthentications.contains("publickey")
					&& !completedAuthentications.contains("publickey")) {
				writeLine("This server supports public key authentication.");

				String answer = promptForYesNo(
						"Do you want to configure this server with your public keys? (yes/no) ");

				if (answer.equalsIgnoreCase("YES")) {
					ScpClientIO scp = new ScpClientIO(ssh);
					AuthorizedKeyFile authorizedKeys = new AuthorizedKeyFile();

					try {
						// Existing entries are loaded first so the upload keeps them; a
						// ChannelOpenException leaves the file empty, so a new one is written.
						try (InputStream in = scp.get(".ssh/authorized_keys")) {
							authorizedKeys.load(in);
						}
					} catch (ChannelOpenException e) {
						writeLine("I could not open an existing authorized_keys file. I will try to create one.");
					}

					List<SshPublicKey> selected = new ArrayList<>();
					List<SshPublicKey> ordered = new ArrayList<>();
					int i = 1;

					writeLine("Your agent has the following keys:");
					writeLine();

					// ordered records keys in listing order, so typed number n maps to
					// ordered.get(n - 1).
					for (Map.Entry<SshPublicKey, String> entry : keys.entrySet()) {
						writeLine(String.format("%d. %s %s", i, SshKeyUtils.getFingerprint(entry.getKey()),
								entry.getValue()));
						ordered.add(entry.getKey());
						i++;
					}

					writeLine();

					if (keys.size() > 1) {
						// Repeats until a blank answer; non-numeric or out-of-range input is
						// ignored, e.g. with three keys "2" gives index 1, the second key.
						do {
							answer = promptForAnswer("Type the index number of the key you want to use: ");

							if (StringUtils.isNumeric(answer)) {
								// The listing above is numbered from 1
								int index = Integer.parseInt(answer) - 1;
								if (index >= 0 && index < ordered.size()) {
									selected.add(ordered.get(index));
								}
							}

						} while (StringUtils.isNotBlank(answer));
					} else {
						// A single key is chosen without asking; with no keys, selected stays
						// empty and nothing is uploaded.
						selected.addAll(ordered);
					}

					if (!selected.isEmpty()) {
						for (SshPublicKey key : selected) {
							authorizedKeys.addKey(key, keys.get(key));
						}

						ByteArrayInputStream in = new ByteArrayInputStream(authorizedKeys.getFormattedFile().getBytes("UTF-8"));

						try {
							writeLine();
							writeLine("Updating authorized_keys..");
							// available() on a ByteArrayInputStream returns the full byte length,
							// used as the upload size.
							scp.put(in, in.available(), "authorized_keys", ".ssh/authorized_keys");
							writeLine("Update complete");
						} catch (ChannelOpenException e) {
							writeLine("ERROR: The file could not be written to the server!");
							writeLine(e.getMessage());
						}
					}
				}
			}
		} finally {
			// Runs whether setup was declined, completed or failed partway.
			disconnect();
			promptForAnswer("Press any key");
		}
	}
}
