// Stands in for the SSH library's ChannelOpenException: a remote file or channel that could not be opened.
package com.sshtools.common.ssh;

public class ChannelOpenException extends SshException {

	public ChannelOpenException(String message, Throwable cause) {
		super(message, cause);
	}
}
