// Stands in for the SSH library's ScpClientIO: SCP of streams, handed to sshj.
package com.maverick.scp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.maverick.ssh2.Ssh2Client;
import com.sshtools.common.ssh.ChannelOpenException;

import net.schmizz.sshj.xfer.InMemoryDestFile;
import net.schmizz.sshj.xfer.InMemorySourceFile;

public class ScpClientIO {

	Ssh2Client client;

	public ScpClientIO(Ssh2Client client) {
		this.client = client;
	}

	/** The remote file's content; a file that cannot be read is a ChannelOpenException. */
	public InputStream get(String path) throws ChannelOpenException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		try {
			client.ssh.newSCPFileTransfer().download(path, new InMemoryDestFile() {
				public long getLength() {
					return content.size();
				}

				public OutputStream getOutputStream() {
					return content;
				}

				public OutputStream getOutputStream(boolean append) {
					return content;
				}
			});
		} catch (IOException e) {
			throw new ChannelOpenException(e.getMessage(), e);
		}
		return new ByteArrayInputStream(content.toByteArray());
	}

	/** Writes length bytes of in, named name, to the remote path; a failure is a ChannelOpenException. */
	public void put(InputStream in, long length, String name, String path) throws ChannelOpenException {
		try {
			client.ssh.newSCPFileTransfer().upload(new InMemorySourceFile() {
				public String getName() {
					return name;
				}

				public long getLength() {
					return length;
				}

				public InputStream getInputStream() {
					return in;
				}
			}, path);
		} catch (IOException e) {
			throw new ChannelOpenException(e.getMessage(), e);
		}
	}
}
