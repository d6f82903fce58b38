package com.sshtools.mobile.agent.term;

import com.maverick.ssh2.Ssh2Client;
import com.sshtools.common.ssh.SshException;
import com.sshtools.mobile.agent.JsonConnection;
import com.sshtools.mobile.agent.MobileAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Connects the agent's terminal to an SSH server and logs in with a password read from the
 * terminal.
 */
public class ShellTerminalConnector {
	MobileAgent app;
	String hostname, username;
	int port;
	Ssh2Client ssh;
	BufferedReader in;
	PrintStream out;
	/**
	 * authenticate fills these: the methods the server offers, and "password" once it succeeds.
	 */
	protected List<String> availableAuthentications = new ArrayList<>();
	protected List<String> completedAuthentications = new ArrayList<>();

	public ShellTerminalConnector(MobileAgent app, JsonConnection conn) {
		this(app, conn.hostname(), conn.port(), conn.username());
	}

	public ShellTerminalConnector(MobileAgent app, String hostname, int port, String username) {
		this.app = app;
		this.hostname = hostname;
		this.port = port;
		this.username = username;
	}

	/** Runs the connector on a terminal's input and output. */
	public void connect(InputStream in, OutputStream out) throws SshException, IOException {
		this.in = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		// Autoflush sends each println to the terminal at once.
		this.out = new PrintStream(out, true, StandardCharsets.UTF_8);
		ssh = new Ssh2Client(hostname, port);
		// This returns normally even after three refused passwords, leaving the connection open
		// but not logged in.
		authenticate(ssh);
	}

	/** Logs in with a password, three tries in all. */
	protected void authenticate(Ssh2Client ssh) throws SshException, IOException {
		availableAuthentications.addAll(ssh.getAuthenticationMethods(username));
		for (int i = 0; i < 3; i++) {
			// At the end of input the answer is empty, so each remaining try sends an empty
			// password.
			if (ssh.authenticatePassword(username, promptForAnswer(username + "@" + hostname + "'s password: "))) {
				completedAuthentications.add("password");
				return;
			}
			// This is printed after the third refusal as well.
			writeLine("Permission denied, please try again.");
		}
	}

	protected void writeLine(String line) {
		out.println(line);
	}

	protected void writeLine() {
		out.println();
	}

	/** Writes the prompt and reads one line: null at the end of input. */
	String readLine(String prompt) throws IOException {
		out.print(prompt);
		// The prompt has no newline, so autoflush would not send it before readLine blocks.
		out.flush();
		// readLine strips the line ending.
		return in.readLine();
	}

	/** The answer to the prompt, empty at the end of input. */
	protected String promptForAnswer(String prompt) throws IOException {
		return StringUtils.defaultString(readLine(prompt));
	}

	/** Asks until the answer is yes or no, case aside; no at the end of input. */
	protected String promptForYesNo(String prompt) throws IOException {
		// Any other answer repeats the prompt. The answer is returned as typed, so callers must
		// compare it ignoring case.
		for (String answer; (answer = readLine(prompt)) != null;)
			if (answer.equalsIgnoreCase("yes") || answer.equalsIgnoreCase("no"))
				return answer;
		return "no";
	}

	/**
	 * ssh is null until connect has run.
	 */
	public void disconnect() throws IOException {
		ssh.disconnect();
	}
}
