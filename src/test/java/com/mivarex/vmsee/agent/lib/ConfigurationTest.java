/*
 * Checks that Configuration generates a device name and keeps it, that fqn has the form
 * name@username#tenant, and that a guest configuration writes its own file. Each test runs in a
 * new temporary home made by freshHome, which the other test classes also use.
 */
package com.mivarex.vmsee.agent.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sshtools.jini.config.INISet.Scope;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConfigurationTest {

	/** A fresh user home under target/, so no test touches the real ~/.config. */
	static Path freshHome() throws Exception {
		Files.createDirectories(Path.of("target"));
		var home = Files.createTempDirectory(Path.of("target"), "home").toAbsolutePath();
		// user.home is a JVM-wide property, so every later reader in the same run sees the
		// temporary home.
		System.setProperty("user.home", home.toString());
		// The returned directory is where the tests expect agent.ini, guest.ini and product.ini.
		return Files.createDirectories(home.resolve(".config").resolve("vmsee-agent"));
	}

	private Path dir;

	@BeforeEach
	void setUp() throws Exception {
		dir = freshHome();
	}

	@Test
	void generatedNameIsStoredAndReadBack() throws Exception {
		var name = new Configuration(Scope.USER).name();
		assertEquals(6, name.length());
		// A second instance reads the stored name back from agent.ini instead of generating
		// another one.
		assertEquals(name, new Configuration(Scope.USER).name());
		assertTrue(Files.readString(dir.resolve("agent.ini")).contains(name));
	}

	@Test
	void fqnJoinsNameUsernameAndTenant() {
		var configuration = new Configuration(Scope.USER);
		configuration.cloud().put("username", "joe");
		configuration.cloud().put("tenant", "acme");
		assertEquals(configuration.name() + "@joe#acme", configuration.fqn());
	}

	@Test
	void guestKeepsItsOwnFile() throws Exception {
		// The third argument selects the guest variant, which writes guest.ini and leaves
		// agent.ini absent.
		var name = new Configuration(Scope.USER, null, true).name();
		assertTrue(Files.readString(dir.resolve("guest.ini")).contains(name));
		assertFalse(Files.exists(dir.resolve("agent.ini")));
	}
}
