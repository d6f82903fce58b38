package com.sshtools.desktop.agent;

/**
 * The base of the agent's processes.
 */
public abstract class AbstractAgentProcess {

	/** The user that the agent runs for. */
	protected String username = System.getProperty("user.name");
}
