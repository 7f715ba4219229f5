/*
 * Registers the device with a cloud tenant and removes it again, keeping the resulting credentials
 * in the agent and cloud sections of a Configuration. Authorizing generates an RSA key pair and
 * posts its public key, device details and the caller's token to the exchange-keys endpoint. It
 * then stores the returned connection details plus the private key. Later commands such as
 * deauthorize prove identity by signing a payload with that stored key instead of sending a token.
 * The agent private-key entry is what marks the device as authorized, so the order of writes and
 * clears matters, and every request goes through one form-encoded POST helper.
 */
package com.mivarex.vmsee.agent.lib;

import com.mivarex.vmsee.agent.lib.OAuth2Objects.NameValuePair;
import com.sshtools.common.logger.Log;
import com.sshtools.common.publickey.InvalidPassphraseException;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.common.util.ByteArrayWriter;
import com.sshtools.jini.INI;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpClient.Redirect;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Optional;
import java.util.Random;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AuthorizationHelper {

	/**
	 * Collects optional settings before construction; only the Configuration is required. When an
	 * HTTP client factory is given it replaces the client built by getHttpClient, so
	 * withIgnoreSSLTrust then has no effect.
	 */
	public static final class Builder {
		private final Configuration configuration;
		private Optional<String> rootDomain = Optional.empty();
		private Optional<Supplier<HttpClient>> httpClientFactory = Optional.empty();
		private boolean ignoreSSLTrust;

		public Builder(Configuration configuration) {
			this.configuration = configuration;
		}

		public Builder withIgnoreSSLTrust() {
			return withIgnoreSSLTrust(true);
		}

		public Builder withIgnoreSSLTrust(boolean ignoreSSLTrust) {
			this.ignoreSSLTrust = ignoreSSLTrust;
			return this;
		}

		public Builder withRootDomain(String rootDomain) {
			return withRootDomain(Optional.of(rootDomain));
		}

		/**
		 * An empty Optional makes tenantUrl fall back to its built-in root domain.
		 */
		public Builder withRootDomain(Optional<String> rootDomain) {
			this.rootDomain = rootDomain;
			return this;
		}

		public Builder withHttpClientFactory(Supplier<HttpClient> httpClientFactory) {
			this.httpClientFactory = Optional.of(httpClientFactory);
			return this;
		}

		public AuthorizationHelper build() {
			return new AuthorizationHelper(this);
		}
	}

	private static Logger LOG = LoggerFactory.getLogger(AuthorizationHelper.class);
	static {
		// Runs once when the class loads, installing MaverickToSLF4JAdapter as the default context
		// of the sshtools Log class before any key work is done.
		Log.setDefaultContext(new MaverickToSLF4JAdapter());
	}
	private final Configuration configuration;
	private final INI.Section cloudConfig;
	private final INI.Section agentConfig;
	private final Optional<String> rootDomain;
	private final Optional<Supplier<HttpClient>> httpClientFactory;
	private final boolean ignoreSSLTrust;

	private AuthorizationHelper(Builder builder) {
		this.configuration = builder.configuration;
		this.rootDomain = builder.rootDomain;
		this.httpClientFactory = builder.httpClientFactory;
		this.ignoreSSLTrust = builder.ignoreSSLTrust;
		// Both sections are looked up once and reused by every method, so all reads and writes
		// below act on these same section objects.
		cloudConfig = configuration.cloud();
		agentConfig = configuration.agent();
	}

	/**
	 * Authorize with remote cloud.
	 * 
	 * @throws Exception
	 */
	public void authorize(String tenantOrUrl, String tokenType, String token, boolean force) throws Exception {
		// Resolved first, so a bad root domain fails with IllegalArgumentException before any key
		// is generated or any config is touched.
		var actualCloudUrl = tenantUrl(tenantOrUrl);

		/* Check if already authorized */
		var agentPrivateKey = agentConfig.get("private-key", "");
		// An existing private key means an earlier authorization. Without force the call stops
		// here, outside the try block, so the refusal leaves the stored credentials untouched.
		if (!agentPrivateKey.equals("")) {
			if (!force)
				throw new IllegalStateException("Already authorized.");
		}

		/* Agent key */
		try {
			// A fresh RSA pair is made on each attempt, and the private key is serialised with an
			// empty passphrase, which is the passphrase command later uses to load it.
			var pair = SshKeyPairGenerator.generateKeyPair(SshKeyPairGenerator.SSH2_RSA, 3192);
			agentPrivateKey = SshKeyUtils.getFormattedKey(pair, "");
			var pubkey = SshKeyUtils.getOpenSSHFormattedKey(pair.getPublicKey());

			// Device details come from the product configuration's resources and product sections
			// and are sent as a JSON string in one form field.
			var deviceInfo = new DeviceInfo.Builder().withResourcesConfig(configuration.resources())
					.withProductConfig(configuration.product()).build();

			// Posts to the tenant URL plus /vmsee/exchange-keys with an Authentication header
			// whose value is the token type, a space and the token. A non-200 reply throws before
			// anything is stored; otherwise the JSON reply becomes the configuration payload.
			var configPayload = new OAuth2Objects.ConfigurationPayload(parseJSON(doPost(actualCloudUrl,
					"vmsee/exchange-keys", new NameValuePair[] { new NameValuePair("Authentication", tokenType + " " + token) },
					new NameValuePair("force", String.valueOf(force)),
					new NameValuePair("pubkey", pubkey),
					new NameValuePair("deviceInfo", deviceInfo.toJson().toString()),
					new NameValuePair("name", configuration.name()))));

			LOG.info("Device registered.");
			if (LOG.isDebugEnabled())
				LOG.debug(configPayload.pubkey());

			// The server-supplied connection details go into the cloud section. The stored url is
			// the same resolved tenant URL, and deauth later sends its command there.
			cloudConfig.put("public-key", configPayload.pubkey());
			cloudConfig.put("username", configPayload.username());
			cloudConfig.put("hostname", configPayload.hostname());
			cloudConfig.put("tenant", configPayload.tenant());
			cloudConfig.put("port", configPayload.port());
			cloudConfig.put("url", tenantUrl(tenantOrUrl));
			// Written last because this entry is what the already-authorized checks test for.
			agentConfig.put("private-key", agentPrivateKey);

		} catch (Exception e) {
			/*
			 * We deauth here so if the user does try again, it doesn't get
			 * rejected by the 'Already authorized' check above
			 */
			deauth(true, true);
			// The original failure is rethrown after the local entries have been cleared, so
			// callers still see why registration failed.
			throw e;
		}
	}

	/**
	 * De-authorize this device.
	 * 
	 * @param force force even when failing to de-authorize with remote, local
	 *              config will be removed
	 * @throws Exception
	 */
	public void deauth(boolean force) throws Exception {

		/* Check if already authorized */
		var agentPrivateKey = agentConfig.get("private-key", "");
		// Only this public entry point demands an existing key; the private overload also serves
		// authorize's cleanup, where no key may be stored yet.
		if (agentPrivateKey.equals(""))
			throw new IllegalStateException("Not authorized.");

		deauth(force, false);
	}

	/**
	 * Local entries are cleared only if the remote call succeeds or force is set; without force a
	 * remote failure propagates and the device stays authorized locally. The silent flag only
	 * suppresses the warning.
	 */
	private void deauth(boolean force, boolean silent) throws Exception {
		try {
			command(cloudConfig.get("url"), "deauthorize");
		} catch (Exception e) {
			if (!force)
				throw e;
			else {
				if (!silent)
					LOG.warn("Failed to remotely de-authorize, but continuing anyway. Device must be manually removed using the VMSee Cloud administration interface.");
			}
		}

		/* So they now can authorize */
		clearConfig();
	}

	private String tenantUrl(String tenantOrUrl) {
		if (tenantOrUrl.startsWith("http:") || tenantOrUrl.startsWith("https:"))
			return tenantOrUrl;
		else if (tenantOrUrl.contains("."))
			return "https://" + tenantOrUrl;
		else {
			try {
				var ccUrl = URI.create(rootDomain.orElse("https://agent-cloud.example")).toURL();
				var urlStr = ccUrl.getProtocol() + "://" + tenantOrUrl + "." + ccUrl.getHost();
				if (ccUrl.getProtocol().equals("https") && ccUrl.getPort() != -1 && ccUrl.getPort() != 443)
					urlStr += ":" + ccUrl.getPort();
				else if (ccUrl.getProtocol().equals("http") && ccUrl.getPort() != -1 && ccUrl.getPort() != 80)
					urlStr += ":" + ccUrl.getPort();
				urlStr += ccUrl.getPath();
				return urlStr;
			} catch (MalformedURLException murle) {
				// A MalformedURLException, such as one for a scheme with no URL handler, is
				// rethrown unchecked, matching the IllegalArgumentException that URI.create gives
				// for bad syntax.
				throw new IllegalArgumentException(murle);
			}
		}
	}

	/**
	 * Sends a command authenticated by signature rather than by token, so it needs the private key
	 * that authorize stored.
	 */
	private void command(String actualCloudUrl, String cmd, NameValuePair... params)
			throws IOException, InvalidPassphraseException, URISyntaxException, InterruptedException,
			ResponseException {

		/* Get agent private key */
		var agentPrivateKey = agentConfig.get("private-key");

		/* Load the key pair */
		var pair = SshKeyUtils.getPrivateKey(agentPrivateKey, "");

		/* Generate a random message and sign it */
		var rnd = new Random();
		// A random 64-bit nonce makes each signed payload differ even when the key and the name
		// stay the same.
		var nonce = rnd.nextLong();

		// The signed bytes are three SSH-encoded fields in this order: the OpenSSH public key
		// string, the device name and the nonce as an unsigned 64-bit value. Reordering them
		// changes both payload and signature.
		var enc = new ByteArrayWriter();
		enc.writeString(SshKeyUtils.getOpenSSHFormattedKey(pair.getPublicKey()));
		enc.writeString(configuration.name());
		enc.writeUINT64(nonce);

		var payload = Base64.getEncoder().encodeToString(enc.toByteArray());
		// The same bytes are sent Base64-encoded as payload and are also signed, so the signature
		// covers exactly what the server receives.
		var signature = Base64.getEncoder().encodeToString(pair.getPrivateKey().sign(enc.toByteArray()));

		// The identity fields come first and the caller's parameters are appended after them; no
		// extra headers are sent.
		var allParams = new ArrayList<NameValuePair>(
				Arrays.asList(new NameValuePair("name", configuration.name()), new NameValuePair("payload", payload),
						new NameValuePair("sig", signature)));
		allParams.addAll(Arrays.asList(params));
		doPost(actualCloudUrl, "vmsee/" + cmd, new NameValuePair[0], allParams.toArray(new NameValuePair[0]));
	}

	private void clearConfig() {
		/* So they now can authorize */
		agentConfig.remove("private-key");
		agentConfig.remove("private-key-passphrase");
		agentConfig.remove("expiry");
		cloudConfig.remove("public-key");
		cloudConfig.remove("username");
		cloudConfig.remove("url");
		cloudConfig.remove("hostname");
		cloudConfig.remove("port");
		cloudConfig.remove("tenant");
	}

	private String doPost(String actualCloudUrl, String uri, NameValuePair[] headers, NameValuePair... postVariables)
			throws URISyntaxException, IOException, InterruptedException, ResponseException {
		while (actualCloudUrl.endsWith("/"))
			actualCloudUrl = actualCloudUrl.substring(0, actualCloudUrl.length() - 1);
		if (!uri.startsWith("/"))
			uri = "/" + uri;

		// A client is obtained for every request, from the builder's factory if one was set,
		// otherwise from getHttpClient.
		var client = httpClientFactory.map(Supplier::get).orElseGet(this::getHttpClient);
		var bldr = HttpRequest.newBuilder(new URI(actualCloudUrl + uri)).header("Content-Type",
				"application/x-www-form-urlencoded");
		for (var hdr : headers)
			bldr.header(hdr.name(), hdr.value());

		var request = bldr.POST(Http.ofNameValuePairs(postVariables)).build();
		LOG.info("Executing request " + request.toString());
		var response = client.send(request, BodyHandlers.ofString());
		var body = response.body();
		// Any status other than exactly 200, including other 2xx codes, counts as failure. The
		// Content-Type header is compared as a whole string: a value equal to application/json
		// yields a ResponseException built from the parsed body, and anything else yields an
		// IOException whose message is the raw body.
		if (response.statusCode() != 200) {
			var ctype = response.headers().firstValue("Content-Type").orElse(null);
			if ("application/json".equals(ctype))
				throw new ResponseException(parseJSON(body));
			else
				throw new IOException(body);
		} else
			return body;
	}

	private HttpClient getHttpClient() {
		var bldr = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1);
		if (ignoreSSLTrust) {
			try {
				var sslContext = SSLContext.getInstance("SSL");
				sslContext.init(null, new TrustManager[] { new X509TrustManager() {
					@Override
					public X509Certificate[] getAcceptedIssuers() {
						return null;
					}

					@Override
					public void checkServerTrusted(X509Certificate[] chain, String authType)
							throws CertificateException {
					}

					@Override
					public void checkClientTrusted(X509Certificate[] chain, String authType)
							throws CertificateException {
					}
				} }, new SecureRandom());
				var sslParameters = sslContext.getDefaultSSLParameters();
				sslParameters.setEndpointIdentificationAlgorithm(null);
				bldr.sslContext(sslContext).sslParameters(sslParameters);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException("Could not initialise SSL.", e);
			}
		}
		// Every built client speaks HTTP/1.1, allows 15 seconds to connect and follows redirects
		// except from HTTPS to HTTP.
		return bldr.connectTimeout(Duration.ofSeconds(15)).followRedirects(Redirect.NORMAL).build();
	}

	/**
	 * Expects a single JSON object; other JSON or malformed text makes readObject throw a JSON
	 * exception, and the reader is closed either way.
	 */
	private static JsonObject parseJSON(String json) {
		if (LOG.isDebugEnabled())
			LOG.debug(json);

		try (var rdr = Json.createReader(new StringReader(json))) {
			return rdr.readObject();
		}
	}
}
