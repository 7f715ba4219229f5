/*
 * Writes a product.ini that has one product section and two resources.net sections, builds a
 * DeviceInfo from the configuration's product and resources sections, and checks its JSON. Further
 * tests cover the two NetworkShare spec forms, default ports, the AgentState predicates and the
 * format of short ids.
 */
package com.mivarex.vmsee.agent.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sshtools.jini.config.INISet.Scope;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class DeviceInfoTest {

	@Test
	void jsonHoldsProductSharesAndAddress() throws Exception {
		// Each repeated [resources.net] section becomes one share, in file order, which the
		// index-based asserts below rely on.
		Files.writeString(ConfigurationTest.freshHome().resolve("product.ini"), String.join("\n",
				"[product]", "name = VMSee", "uuid = 42", "version = 1.2", "organization = Mivarex",
				"full-name = Joe Bloggs", "email = joe@mivarex.example",
				"[resources.net]", "name = Site", "type = WEB", "target = https://site.example/",
				"[resources.net]", "name = Shell", "type = PORT", "target = tcp://host.example:22", ""));
		var configuration = new Configuration(Scope.USER);
		var json = new DeviceInfo.Builder().withResourcesConfig(configuration.resources())
				.withProductConfig(configuration.product()).build().toJson();

		assertEquals("VMSee", json.getString("product"));
		// The uuid comes back as the string "42", not a number.
		assertEquals("42", json.getString("uuid"));
		assertEquals("1.2", json.getString("version"));
		assertEquals("Mivarex", json.getString("organization"));
		assertEquals("Joe Bloggs", json.getString("fullName"));
		assertEquals("joe@mivarex.example", json.getString("email"));
		var shares = json.getJsonArray("networkShares");
		assertEquals(2, shares.size());
		assertEquals("Site", shares.getJsonObject(0).getString("name"));
		assertEquals("https://site.example/", shares.getJsonObject(0).getString("uri"));
		assertEquals("WEB", shares.getJsonObject(0).getString("type"));
		assertEquals("Shell", shares.getJsonObject(1).getString("name"));
		assertEquals("PORT", shares.getJsonObject(1).getString("type"));
		// Only checks that the first address is non-empty, because the actual address depends on
		// the host running the test.
		assertFalse(json.getJsonArray("addresses").getJsonObject(0).getString("address").isEmpty());
	}

	@Test
	void shareSpecsAreUrlsOrTypeNameTarget() {
		// A bare URL spec takes its name from the host, its type is WEB, and its port comes from
		// the URL, here 8443.
		var web = NetworkShare.fromShareSpec("https://site.example:8443/app");
		assertEquals("site.example", web.getName());
		assertEquals(NetworkShare.Type.WEB, web.getType());
		assertEquals(8443, web.getPort());

		var port = NetworkShare.fromShareSpec("PORT:ssh:tcp://host.example:22");
		assertEquals("ssh", port.getName());
		assertEquals(NetworkShare.Type.PORT, port.getType());
		assertEquals("tcp://host.example:22", port.getUri());
		assertEquals("host.example", port.getHostname());
	}

	@Test
	void portDefaultsBySchemeAndHostnameMayBeAbsent() {
		// With no explicit port, http gives 80 and https gives 443.
		assertEquals(80, new NetworkShare("a", NetworkShare.Type.WEB, "http://site.example/").getPort());
		assertEquals(443, new NetworkShare("a", NetworkShare.Type.WEB, "https://site.example/").getPort());
		// A target with no scheme or host gives port 0 and a null hostname.
		var none = new NetworkShare("a", NetworkShare.Type.PORT, "local");
		assertEquals(0, none.getPort());
		assertNull(none.getHostname());
	}

	@Test
	void agentStatesAndShortIds() {
		// ATTACHING counts as connected while CONNECTING does not, and STOPPING counts as started
		// while IDLE and STARTING do not.
		assertTrue(AgentState.ATTACHING.isConnected());
		assertFalse(AgentState.CONNECTING.isConnected());
		assertTrue(AgentState.STOPPING.isStarted());
		assertFalse(AgentState.IDLE.isStarted());
		assertFalse(AgentState.STARTING.isStarted());
		// Short ids are six letters or digits, the same length as the generated device name
		// checked in ConfigurationTest.
		assertTrue(Ids.generateShortId().matches("[A-Za-z0-9]{6}"));
	}
}
