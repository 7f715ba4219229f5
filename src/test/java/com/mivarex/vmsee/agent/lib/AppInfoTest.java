/*
 * Runs an embedded D-Bus daemon on a Unix socket under target/, exports an Agent implementation of
 * AppInfo on one connection under AppInfo.BUS_NAME, and reaches it from a second connection. The
 * tests check that a method result, a signal and the NetworkShares property all arrive intact
 * across the bus. setUp must start the daemon before either connection is built, and must claim
 * the bus name and export the object before any test calls the client. tearDown closes the
 * connections in reverse order of creation, then the daemon.
 */
package com.mivarex.vmsee.agent.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.freedesktop.dbus.bin.EmbeddedDBusDaemon;
import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder;
import org.freedesktop.dbus.interfaces.Properties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AppInfoTest {

	/** The agent's side, as an agent that uses this library exports it. */
	static final class Agent implements AppInfo {
		@Override
		public String getObjectPath() {
			// The object is exported at this path, so clients must ask for AppInfo.OBJECT_PATH to
			// find it.
			return OBJECT_PATH;
		}

		@Override
		public void invalidateSession(String sessionId) {
		}

		@Override
		public Token requestAdministratorToken(String tenantOrUrl, String redirectUriPrefix, String redirectUri) {
			// The id echoes the tenant argument, so the test can see that the argument crossed the
			// bus: "acme" comes back as "token-acme".
			return new Token("token-" + tenantOrUrl, "session-1", 1234567L);
		}

		@Override
		public void setSystemProperty(String key, String value) {
		}

		@Override
		public String getSystemProperty(String key) {
			return "";
		}

		@Override
		public String[] getNetworkShares() {
			// Shares go over the bus as spec strings made by toSpec, and the test parses them back
			// with fromShareSpecs.
			return new String[] { new NetworkShare("my web", NetworkShare.Type.WEB, "https://site.example/").toSpec(),
					new NetworkShare("ssh", NetworkShare.Type.PORT, "tcp://host.example:22").toSpec() };
		}

		@Override
		public long getTotalMemory() {
			return 0;
		}

		@Override
		public long getFreeMemory() {
			return 0;
		}

		@Override
		public long getUsedMemory() {
			return 0;
		}

		@Override
		public long getThreads() {
			return 0;
		}
	}

	private EmbeddedDBusDaemon daemon;
	private DBusConnection agent;
	private DBusConnection client;

	@BeforeEach
	void setUp() throws Exception {
		var socket = Path.of("target", "vmsee-test-bus").toAbsolutePath();
		// A socket file left over from an earlier run would stop the daemon from binding the path.
		Files.deleteIfExists(socket);
		var address = "unix:path=" + socket;
		// Only the daemon gets ",listen=true"; the connections use the bare address to connect as
		// clients.
		daemon = new EmbeddedDBusDaemon(address + ",listen=true");
		// Blocks for up to 10000 ms until the daemon is accepting connections.
		daemon.startInBackgroundAndWait(10000);
		agent = DBusConnectionBuilder.forAddress(address).build();
		// The client looks the object up by this bus name, so the agent must own it first.
		agent.requestBusName(AppInfo.BUS_NAME);
		agent.exportObject(new Agent());
		client = DBusConnectionBuilder.forAddress(address).build();
	}

	@AfterEach
	void tearDown() throws Exception {
		client.close();
		agent.close();
		daemon.close();
	}

	@Test
	void tokenCrossesTheBus() throws Exception {
		var token = client.getRemoteObject(AppInfo.BUS_NAME, AppInfo.OBJECT_PATH, AppInfo.class)
				.requestAdministratorToken("acme", "http://localhost/", "http://localhost/done");
		assertEquals("token-acme", token.getId());
		assertEquals("session-1", token.getSession());
		assertEquals(1234567L, token.getExpiry());
	}

	@Test
	void restartRequestReachesAHandler() throws Exception {
		var reasons = new ArrayBlockingQueue<String>(1);
		// The handler runs on the connection's own thread, and the one-slot queue hands the reason
		// back to the test thread.
		client.addSigHandler(AppInfo.RestartRequest.class, sig -> reasons.add(sig.getReason()));
		agent.sendMessage(new AppInfo.RestartRequest(AppInfo.OBJECT_PATH, "update"));
		// poll returns null after 10 seconds, so a lost signal fails the assert instead of hanging
		// the test.
		assertEquals("update", reasons.poll(10, TimeUnit.SECONDS));
	}

	@Test
	void networkSharesComeBackWithTheirNames() throws Exception {
		// The standard Properties interface returns the string array property as a List, so it is
		// converted back to String[] below.
		List<?> specs = client.getRemoteObject(AppInfo.BUS_NAME, AppInfo.OBJECT_PATH, Properties.class)
				.Get(AppInfo.DBUS_INTERFACE_NAME, "NetworkShares");
		var shares = NetworkShare.fromShareSpecs(specs.toArray(new String[0]));
		assertEquals("my web", shares.get(0).getName());
		assertEquals(NetworkShare.Type.WEB, shares.get(0).getType());
		assertEquals("https://site.example/", shares.get(0).getUri());
		assertEquals("ssh", shares.get(1).getName());
		assertEquals("tcp://host.example:22", shares.get(1).getUri());
	}
}
