/*
 * Stand-in for the VMSee Cloud's device registration endpoints (vmsee/exchange-keys and
 * vmsee/deauthorize), for the tests and the README example. It is not the VMSee Cloud: it
 * keeps the registered devices in memory and listens on 127.0.0.1 only.
 */
package com.mivarex.vmsee.stubs;

import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.util.ByteArrayReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.Closeable;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CloudStub implements Closeable {

	/** A registered device. */
	public record Device(String pubkey, JsonObject deviceInfo) {
	}

	@SuppressWarnings("serial")
	private static final class Refused extends Exception {
		private final int status;

		private Refused(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private interface Endpoint {
		JsonObject handle(HttpExchange exchange, Map<String, String> form) throws Exception;
	}

	private final HttpServer server;
	private final String token;
	private final String username;
	private final int sshPort;
	private final String pubkey;
	private final Map<String, Device> devices = new ConcurrentHashMap<>();

	/**
	 * Starts listening on 127.0.0.1.
	 * 
	 * @param port     port, or 0 for any free port
	 * @param token    the one token accepted
	 * @param username the cloud user that devices are registered to
	 * @param sshPort  the SSH port devices are told to connect to
	 */
	public CloudStub(int port, String token, String username, int sshPort) throws Exception {
		this.token = token;
		this.username = username;
		this.sshPort = sshPort;
		pubkey = SshKeyUtils.getOpenSSHFormattedKey(SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.SSH2_RSA, 2048).getPublicKey());
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/vmsee/exchange-keys", ex -> handle(ex, this::exchangeKeys));
		server.createContext("/vmsee/deauthorize", ex -> handle(ex, this::deauthorize));
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The registered devices by name. */
	public Map<String, Device> devices() {
		return devices;
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private JsonObject exchangeKeys(HttpExchange exchange, Map<String, String> form) throws Exception {
		var auth = exchange.getRequestHeaders().getFirst("Authentication");
		if (auth == null || !auth.substring(auth.indexOf(' ') + 1).equals(token))
			throw new Refused(401, "Invalid or missing token.");
		var name = form.get("name");
		if (devices.containsKey(name) && !Boolean.parseBoolean(form.get("force")))
			throw new Refused(409, "A device named " + name + " is already registered.");
		SshKeyUtils.getPublicKey(form.get("pubkey"));
		devices.put(name, new Device(form.get("pubkey"),
				Json.createReader(new StringReader(form.get("deviceInfo"))).readObject()));

		/* The tenant is the first label of the host name the device used, as in acme.vmsee.example */
		var hostname = URI.create("http://" + exchange.getRequestHeaders().getFirst("Host")).getHost();
		var tenant = hostname.contains(".") && !hostname.matches("[0-9.]+") ? hostname.split("\\.")[0] : "default";
		return Json.createObjectBuilder().add("pubkey", pubkey).add("username", username)
				.add("hostname", hostname).add("tenant", tenant).add("port", sshPort).build();
	}

	private JsonObject deauthorize(HttpExchange exchange, Map<String, String> form) throws Exception {
		var payload = Base64.getDecoder().decode(form.get("payload"));
		var reader = new ByteArrayReader(payload);
		var key = reader.readString();
		var name = reader.readString();
		reader.readUINT64();
		var device = devices.get(name);
		if (!name.equals(form.get("name")) || device == null || !device.pubkey().equals(key))
			throw new Refused(403, "Unknown device " + name + ".");
		if (!SshKeyUtils.getPublicKey(key).verifySignature(Base64.getDecoder().decode(form.get("sig")), payload))
			throw new Refused(403, "Bad signature.");
		devices.remove(name);
		return Json.createObjectBuilder().build();
	}

	private void handle(HttpExchange exchange, Endpoint endpoint) {
		try (exchange) {
			var status = 200;
			JsonObject reply;
			try {
				var form = new HashMap<String, String>();
				for (var field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
					var nv = field.split("=", 2);
					if (nv.length == 2)
						form.put(URLDecoder.decode(nv[0], StandardCharsets.UTF_8), URLDecoder.decode(nv[1], StandardCharsets.UTF_8));
				}
				reply = endpoint.handle(exchange, form);
			} catch (Refused r) {
				status = r.status;
				reply = Json.createObjectBuilder().add("message", r.getMessage()).build();
			} catch (Exception e) {
				status = 400;
				reply = Json.createObjectBuilder().add("message", "Bad request. " + e).build();
			}
			var bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Arguments: port (0 for any free port), token, and optionally the username and SSH port to
	 * hand to devices (admin and 22).
	 */
	public static void main(String[] args) throws Exception {
		var stub = new CloudStub(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : "admin",
				args.length > 3 ? Integer.parseInt(args[3]) : 22);
		System.out.println("VMSee Cloud stand-in listening on http://127.0.0.1:" + stub.port());
	}
}
