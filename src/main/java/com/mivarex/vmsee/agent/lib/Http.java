package com.mivarex.vmsee.agent.lib;

import com.mivarex.vmsee.agent.lib.OAuth2Objects.NameValuePair;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.stream.Collectors;

public final class Http {

	private Http() {
	}

	/**
	 * A request body of the pairs, encoded as
	 * <code>application/x-www-form-urlencoded</code>.
	 * 
	 * @param pairs pairs
	 * @return body publisher
	 */
	public static HttpRequest.BodyPublisher ofNameValuePairs(NameValuePair... pairs) {
		// Name and value are encoded separately, so an '=' or '&' inside either cannot split a
		// pair. No pairs gives an empty body.
		return HttpRequest.BodyPublishers.ofString(Arrays.stream(pairs)
				.map(p -> URLEncoder.encode(p.name(), StandardCharsets.UTF_8) + "="
						+ URLEncoder.encode(p.value(), StandardCharsets.UTF_8))
				.collect(Collectors.joining("&")));
	}
}
