// Stands in for the SSH library's SshException: a failure of the SSH connection.
package com.sshtools.common.ssh;

public class SshException extends Exception {

	public SshException(String message, Throwable cause) {
		super(message, cause);
	}
}
