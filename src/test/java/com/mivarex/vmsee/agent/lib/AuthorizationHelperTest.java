/*
 * Gives each test a fresh home and a CloudStub on a free local port that accepts only "s3cret",
 * registers devices to "joe" and hands out SSH port 2222, plus a user-scope Configuration and an
 * AuthorizationHelper built over it. The tests drive authorize(url, scheme, token, force) and
 * deauth(force) against the stub, then check both what the helper wrote into the configuration and
 * what the stub's device map holds.
 */
package com.mivarex.vmsee.agent.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivarex.vmsee.stubs.CloudStub;
import com.sshtools.common.logger.Log;
import com.sshtools.jini.config.INISet.Scope;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.http.HttpClient;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AuthorizationHelperTest {

	private CloudStub cloud;
	private Configuration configuration;
	private AuthorizationHelper helper;
	private String url;

	@BeforeEach
	void setUp() throws Exception {
		// freshHome repoints user.home, so it has to run before the Configuration is built.
		ConfigurationTest.freshHome();
		// Port 0 lets the stub pick any free port, and the url is built from the port it actually
		// bound.
		cloud = new CloudStub(0, "s3cret", "joe", 2222);
		url = "http://127.0.0.1:" + cloud.port();
		configuration = new Configuration(Scope.USER);
		helper = new AuthorizationHelper.Builder(configuration).build();
	}

	@AfterEach
	void tearDown() {
		cloud.close();
	}

	@Test
	void authorizeStoresTheAnswerAndDeauthClearsIt() throws Exception {
		helper.authorize(url, "Bearer", "s3cret", false);

		var cloudConfig = configuration.cloud();
		assertEquals(url, cloudConfig.get("url"));
		assertEquals("joe", cloudConfig.get("username"));
		// The stub takes the hostname from the request's Host header, and it answers tenant
		// "default" because a numeric host has no tenant label.
		assertEquals("127.0.0.1", cloudConfig.get("hostname"));
		assertEquals("default", cloudConfig.get("tenant"));
		assertEquals(2222, cloudConfig.getInt("port"));
		// The stub's key is an OpenSSH-formatted RSA key, so it starts with "ssh-rsa ".
		assertTrue(cloudConfig.get("public-key").startsWith("ssh-rsa "));
		assertTrue(configuration.agent().get("private-key").contains("PRIVATE KEY"));
		// The stub keys devices by the name sent in the form, which is the configuration's
		// generated name.
		assertTrue(cloud.devices().containsKey(configuration.name()));

		helper.deauth(false);
		assertFalse(cloud.devices().containsKey(configuration.name()));
		// The default "" lets a removed key read as empty instead of failing.
		assertEquals("", configuration.agent().get("private-key", ""));
		assertEquals("", configuration.cloud().get("url", ""));
		assertEquals("", configuration.cloud().get("username", ""));
	}

	@Test
	void authorizeTwiceNeedsForceAndDeauthNeedsAuthorization() throws Exception {
		assertEquals("Not authorized.", assertThrows(IllegalStateException.class, () -> helper.deauth(false)).getMessage());
		helper.authorize(url, "Bearer", "s3cret", false);
		var key = configuration.agent().get("private-key");
		assertEquals("Already authorized.",
				assertThrows(IllegalStateException.class, () -> helper.authorize(url, "Bearer", "s3cret", false)).getMessage());
		// With force the stub accepts an already-registered name, and a new private key replaces
		// the old one.
		helper.authorize(url, "Bearer", "s3cret", true);
		assertFalse(key.equals(configuration.agent().get("private-key")));
		assertTrue(cloud.devices().containsKey(configuration.name()));
	}

	@Test
	void wrongTokenEndsInTheCloudsErrorAndLeavesNoKey() {
		// The stub compares the text after the first space of the Authentication header with its
		// token, then refuses with 401, and the exception carries the "message" field of the
		// reply.
		var e = assertThrows(ResponseException.class, () -> helper.authorize(url, "Bearer", "wrong", false));
		assertEquals("Invalid or missing token.", e.getMessage());
		assertEquals("", configuration.agent().get("private-key", ""));
		assertTrue(cloud.devices().isEmpty());
	}

	@Test
	void refusedDeauthKeepsKeysUnlessForced() throws Exception {
		helper.authorize(url, "Bearer", "s3cret", false);
		// Emptying the map makes the stub refuse the deauthorization with 403 "Unknown device".
		cloud.devices().clear();

		assertThrows(ResponseException.class, () -> helper.deauth(false));
		assertFalse(configuration.agent().get("private-key", "").isEmpty());
		assertEquals(url, configuration.cloud().get("url"));

		// Forcing clears local state even though the stub still refuses.
		helper.deauth(true);
		assertEquals("", configuration.agent().get("private-key", ""));
		assertEquals("", configuration.cloud().get("url", ""));
	}

	@Test
	void bareTenantResolvesUnderTheRootDomain() throws Exception {
		var proxied = new AuthorizationHelper.Builder(configuration).withRootDomain("http://vmsee.example")
				.withHttpClientFactory(() -> HttpClient.newBuilder()
						.proxy(ProxySelector.of(new InetSocketAddress("127.0.0.1", cloud.port()))).build())
				.build();
		proxied.authorize("acme", "Bearer", "s3cret", false);
		assertEquals("http://acme.vmsee.example", configuration.cloud().get("url"));
		assertEquals("acme", configuration.cloud().get("tenant"));
		assertEquals(configuration.name() + "@joe#acme", configuration.fqn());
		proxied.deauth(false);
		assertTrue(cloud.devices().isEmpty());
	}

	@Test
	void maverickLogsThroughSlf4j() {
		// Checks that the Maverick library's default log context is the SLF4J adapter.
		assertTrue(Log.getDefaultContext() instanceof MaverickToSLF4JAdapter);
	}
}
