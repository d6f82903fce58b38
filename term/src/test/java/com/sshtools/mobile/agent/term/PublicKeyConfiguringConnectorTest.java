/*
 * Runs the connector over byte streams against an in-process Apache SSHD server that accepts only
 * password "secret". The server offers SCP on a filesystem rooted at a temporary home. A fresh
 * server and home are set up for each test and stopped after it. Each test scripts the user's
 * answers as input lines and checks both the printed output and the files left under home.
 */
package com.sshtools.mobile.agent.term;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sshtools.common.ssh.components.SshPublicKey;
import com.sshtools.mobile.agent.JsonConnection;

/**
 * The connector against an in-process SSH server: password "secret", SCP on a temporary home.
 */
public class PublicKeyConfiguringConnectorTest {
	static final SshPublicKey KEY1 = new SshPublicKey("ssh-ed25519", "AAAAC3NzaC1lZDI1NTE5AAAAIM1mGPSCwZ32jxJTLlZOBNeZdsaVo09qv6MR33a1bzeX"),
			KEY2 = new SshPublicKey("ssh-ed25519", "AAAAC3NzaC1lZDI1NTE5AAAAIAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA");

	@Rule
	public TemporaryFolder home = new TemporaryFolder();
	SshServer server = SshServer.setUpDefaultServer();

	@Before
	public void startServer() throws Exception {
		server.setHost("localhost");
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		server.setPasswordAuthenticator((user, password, session) -> password.equals("secret"));
		// Public keys are refused, so only the password can log in.
		server.setPublickeyAuthenticator((user, key, session) -> false);
		// The server's root is home, so the authorized_keys file that the assertions read sits
		// under home/.ssh.
		server.setFileSystemFactory(new VirtualFileSystemFactory(home.getRoot().toPath()));
		server.setCommandFactory(new ScpCommandFactory());
		server.start();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	String run(Map<SshPublicKey, String> keys, String input) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PublicKeyConfiguringConnector connector = new PublicKeyConfiguringConnector(null,
				new JsonConnection("localhost", server.getPort(), "user"), keys);
		connector.connect(new ByteArrayInputStream(input.getBytes()), out);
		// The connector is expected to have disconnected by itself once the script ends.
		assertFalse(connector.ssh.isConnected());
		return out.toString();
	}

	@Test
	public void addsTheChosenKeyToTheFile() throws Exception {
		File file = new File(home.newFolder(".ssh"), "authorized_keys");
		Files.writeString(file.toPath(), "ssh-rsa AAAAB3Nza old\n");
		Map<SshPublicKey, String> keys = new LinkedHashMap<>();
		keys.put(KEY1, "one");
		keys.put(KEY2, "two");
		// Answers, in order: the password, yes, the choice of key 2, and an empty line for the
		// final prompt.
		String output = run(keys, "secret\nyes\n2\n\n");
		assertTrue(output.contains("1. SHA256:wdvFMrTtv4zVLaEP9V0ovjaIURuc9h1J+QYRqAUl0uo one"));
		assertTrue(output.endsWith("Press any key"));
		// The old line is kept, and only the chosen key is appended, with its comment.
		assertEquals("ssh-rsa AAAAB3Nza old\nssh-ed25519 " + KEY2.encoded() + " two\n", Files.readString(file.toPath()));
	}

	@Test
	public void createsTheFileOrSaysItCannotBeWritten() throws Exception {
		Map<SshPublicKey, String> keys = Map.of(KEY1, "one");
		// Without a .ssh folder the write fails and an error is printed.
		assertTrue(run(keys, "secret\nyes\n").contains("ERROR: The file could not be written to the server!"));
		File ssh = home.newFolder(".ssh");
		// With the folder but no file, the connector reports that it could not open an existing
		// file and then creates one holding the single key.
		assertTrue(run(keys, "secret\nyes\n").contains("I could not open an existing authorized_keys file"));
		assertEquals("ssh-ed25519 " + KEY1.encoded() + " one\n", Files.readString(new File(ssh, "authorized_keys").toPath()));
	}

	@Test
	public void retriesThePasswordAndWritesNothingOnNo() throws Exception {
		File ssh = home.newFolder(".ssh");
		// "wrong" is refused and retried; "maybe" is not accepted, so the question is asked again,
		// and "No" is accepted regardless of case.
		String output = run(Map.of(KEY1, "one"), "wrong\nsecret\nmaybe\nNo\n");
		assertTrue(output.contains("Permission denied"));
		// Three pieces mean the yes/no prompt appeared twice.
		assertEquals(3, output.split("yes/no").length);
		// Answering no leaves .ssh empty.
		assertArrayEquals(new String[0], ssh.list());
	}
}
