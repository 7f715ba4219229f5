package com.mivarex.vmsee.agent.lib;

import jakarta.json.JsonObject;

/**
 * The VMSee Cloud refused a request, answering with a JSON error.
 */
@SuppressWarnings("serial")
public class ResponseException extends Exception {

	public ResponseException(JsonObject json) {
		// An error without a string message field reports the whole JSON instead.
		super(json.getString("message", json.toString()));
	}
}
