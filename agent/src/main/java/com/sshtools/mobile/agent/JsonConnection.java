package com.sshtools.mobile.agent;

/**
 * A saved connection of the agent: the host, port and user that a terminal connects to.
 */
public record JsonConnection(String hostname, int port, String username) {
}
