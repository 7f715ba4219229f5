/*
 * Enumerates agent lifecycle states; CONNECTED, ATTACHING and ATTACHED count as connected, and
 * started adds STARTED, CONNECTING and STOPPING, excluding IDLE and STARTING.
 */
package com.mivarex.vmsee.agent.lib;

import java.util.Arrays;

/**
 * The possible states of the agent.
 *
 */
public enum AgentState {

	IDLE, STARTING, STARTED, CONNECTING, CONNECTED, ATTACHING, ATTACHED, STOPPING;

	public boolean isConnected() {
		return Arrays.asList(CONNECTED, ATTACHED, ATTACHING).contains(this);
	}

	public boolean isStarted() {
		return isConnected() || Arrays.asList(STARTED, CONNECTING, STOPPING).contains(this);
	}
}
