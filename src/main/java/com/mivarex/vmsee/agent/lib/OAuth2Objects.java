package com.mivarex.vmsee.agent.lib;

import jakarta.json.JsonObject;

/**
 * Objects exchanged with the VMSee Cloud.
 */
public final class OAuth2Objects {

	private OAuth2Objects() {
	}

	/**
	 * A header or form field of a request.
	 */
	public record NameValuePair(String name, String value) {
	}

	/**
	 * The cloud's answer to a key exchange.
	 */
	public record ConfigurationPayload(String pubkey, String username, String hostname, String tenant, int port) {

		/**
		 * getString and getInt throw if a key is absent or of another type, so an incomplete
		 * answer fails here rather than later.
		 */
		public ConfigurationPayload(JsonObject json) {
			this(json.getString("pubkey"), json.getString("username"), json.getString("hostname"),
					json.getString("tenant"), json.getInt("port"));
		}
	}
}
