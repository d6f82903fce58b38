// Stands in for the SSH library's Ssh2Client: an SSH connection, handed to sshj. It accepts any host key.
package com.maverick.ssh2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.transport.verification.PromiscuousVerifier;
import net.schmizz.sshj.userauth.UserAuthException;
import net.schmizz.sshj.userauth.method.AuthNone;

public class Ssh2Client {

	public final SSHClient ssh = new SSHClient();

	public Ssh2Client(String hostname, int port) throws IOException {
		ssh.addHostKeyVerifier(new PromiscuousVerifier());
		ssh.connect(hostname, port);
	}

	/** The authentication methods that the server offers this user. */
	public List<String> getAuthenticationMethods(String username) throws IOException {
		try {
			ssh.auth(username, new AuthNone());
		} catch (UserAuthException e) {
			// The refusal lists the methods
		}
		return new ArrayList<>(ssh.getUserAuth().getAllowedMethods());
	}

	/** Logs in with the password; false when the server refuses it. */
	public boolean authenticatePassword(String username, String password) throws IOException {
		try {
			ssh.authPassword(username, password);
			return true;
		} catch (UserAuthException e) {
			return false;
		}
	}

	public boolean isConnected() {
		return ssh.isConnected();
	}

	public boolean isAuthenticated() {
		return ssh.isAuthenticated();
	}

	public void disconnect() throws IOException {
		ssh.disconnect();
	}
}
