// Stands in for the SSH library's SshPublicKey: one public key, as an OpenSSH public key line holds it.
package com.sshtools.common.ssh.components;

/**
 * The key's algorithm, such as ssh-ed25519, and its encoded blob in base64.
 */
public record SshPublicKey(String algorithm, String encoded) {
}
