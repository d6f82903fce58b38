// Stands in for the SSH library's SshKeyUtils: the fingerprint of a public key.
package com.maverick.ssh;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import com.sshtools.common.ssh.SshException;
import com.sshtools.common.ssh.components.SshPublicKey;

public class SshKeyUtils {

	/** The SHA-256 fingerprint of the key's blob, as OpenSSH shows it. */
	public static String getFingerprint(SshPublicKey key) throws SshException {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(Base64.getDecoder().decode(key.encoded()));
			return "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(digest);
		} catch (NoSuchAlgorithmException e) {
			throw new SshException(e.getMessage(), e);
		}
	}
}
