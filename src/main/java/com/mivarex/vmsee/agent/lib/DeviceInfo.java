/*
 * Gathers what a device reports when it registers: product identity fields, configured network
 * shares and the host's usable IP addresses, rendered together as one JSON object. A Builder fills
 * the optional product fields, one by one or from a product config section, and fills the share
 * list from a resources section. Calling build copies the shares into an unmodifiable list.
 * Addresses are not supplied through the builder; they are read from the live network interfaces
 * each time an instance is created.
 */
package com.mivarex.vmsee.agent.lib;

import com.sshtools.jini.INI;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public final class DeviceInfo {

	public record Address(String address, String name) {
	}
	
	public static final class Builder {

		private Optional<String> product = Optional.empty();
		private Optional<String> organization = Optional.empty();
		private Optional<String> fullName = Optional.empty();
		private Optional<String> email = Optional.empty();
		private Optional<String> uuid = Optional.empty();
		private Optional<String> version = Optional.empty();
		/**
		 * Each withNetworkShares call replaces the list rather than extending it, so the last call
		 * wins, including the one made by withResourcesConfig.
		 */
		private List<NetworkShare> networkShares = new ArrayList<>();

		public Builder withNetworkShares(NetworkShare... networkShares) {
			return withNetworkShares(Arrays.asList(networkShares));
		}

		public Builder withNetworkShares(Collection<NetworkShare> networkShares) {
			this.networkShares.clear();
			this.networkShares.addAll(networkShares);
			return this;
		}

		public Builder withResourcesConfig(INI.Section section) {
			return withNetworkShares(NetworkShare.fromResourcesConfig(section));
		}

		/**
		 * Reads the keys name, uuid, version, organization, full-name and email, with name filling
		 * the product field. Absent keys leave any value set earlier untouched.
		 */
		public Builder withProductConfig(INI.Section section) {
			section.getOr("name").ifPresent(this::withProduct);
			section.getOr("uuid").ifPresent(this::withUuid);
			section.getOr("version").ifPresent(this::withVersion);
			section.getOr("organization").ifPresent(this::withOrganization);
			section.getOr("full-name").ifPresent(this::withFullName);
			section.getOr("email").ifPresent(this::withEmail);
			return this;
		}
		
		public Builder withOrganization(String organization) {
			this.organization = Optional.of(organization);
			return this;
		}
		
		public Builder withFullName(String fullName) {
			this.fullName = Optional.of(fullName);
			return this;
		}
		
		public Builder withEmail(String email) {
			this.email = Optional.of(email);
			return this;
		}

		public Builder withProduct(String product) {
			this.product = Optional.of(product);
			return this;
		}

		public Builder withUuid(String uuid) {
			this.uuid = Optional.of(uuid);
			return this;
		}

		public Builder withVersion(String version) {
			this.version = Optional.of(version);
			return this;
		}

		public DeviceInfo build() {
			return new DeviceInfo(this);
		}
	}
	/**
	 * Filled by a field initializer, so every DeviceInfo, including the one built for each
	 * authorization attempt, scans the interfaces anew.
	 */
	private final List<Address> addresses = Collections.unmodifiableList(DeviceInfo.defaultAddresses());
	private final Optional<String> product;
	private final Optional<String> uuid;
	private final Optional<String> version;
	private final Optional<String> organization;
	private final Optional<String> fullName;
	private final Optional<String> email;
	private final List<NetworkShare> networkShares;
	

	private DeviceInfo(Builder builder) {
		
		this.product = builder.product;
		this.version = builder.version;
		this.uuid = builder.uuid;
		this.organization = builder.organization;
		this.fullName = builder.fullName;
		this.email = builder.email;
		// Copied before wrapping, so later changes to the Builder's list do not reach this
		// instance.
		this.networkShares =  Collections.unmodifiableList(new ArrayList<>(builder.networkShares));

	}
	
	public List<NetworkShare> networkShares() {
		return networkShares;
	}

	public Optional<String> organization() {
		return organization;
	}

	public Optional<String> fullName() {
		return fullName;
	}

	public Optional<String> email() {
		return email;
	}

	public Optional<String> product() {
		return product;
	}

	public Optional<String> uuid() {
		return uuid;
	}

	public Optional<String> version() {
		return version;
	}

	public List<Address> addresses() {
		return addresses;
	}

	/**
	 * Keeps the addresses of interfaces that are up and not loopback, dropping wildcard,
	 * link-local and loopback addresses; getHostName may do a reverse lookup for each one. An
	 * error on one interface skips only that interface, while failure to list interfaces becomes
	 * an UncheckedIOException.
	 */
	private static List<Address> defaultAddresses() {
		var l = new ArrayList<Address>();
		try {
			NetworkInterface.networkInterfaces().forEach(nif -> {
				try {
					if (!nif.isLoopback() && nif.isUp()) {
						for (var addr : nif.getInterfaceAddresses()) {
							var ipAddr = addr.getAddress();
							if (!ipAddr.isAnyLocalAddress() && !ipAddr.isLinkLocalAddress()
									&& !ipAddr.isLoopbackAddress()) {
								l.add(new Address(ipAddr.getHostAddress(), ipAddr.getHostName()));
							}
						}
					}
				} catch (Exception e) {
				}
			});
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
		// Ensures the list is never empty, so the JSON addresses array always holds at least this
		// loopback entry.
		if (l.isEmpty())
			l.add(new Address("127.0.0.1", "localhost"));
		return l;
	}

	/**
	 * The addresses and networkShares arrays are always present, and networkShares may be empty.
	 * Each optional field is added only when set, with full-name sent under the key fullName. A
	 * share's type is written as the result of its name() call.
	 */
	public JsonObject toJson() {
		var bldr = Json.createObjectBuilder();
		var addrarr = Json.createArrayBuilder();
		for (var addr : addresses()) {
			addrarr.add(Json.createObjectBuilder().add("address", addr.address()).add("name", addr.name()).build());
		}
		bldr.add("addresses", addrarr);
		
		var netshrarr = Json.createArrayBuilder();
		for (var ns : networkShares()) {
			netshrarr.add(Json.createObjectBuilder().add("name", ns.getName()).add("uri", ns.getUri()).add("type", ns.getType().name()).build());
		}
		bldr.add("networkShares", netshrarr);
		product().ifPresent(p -> bldr.add("product", p));
		version().ifPresent(p -> bldr.add("version", p));
		uuid().ifPresent(p -> bldr.add("uuid", p));
		organization().ifPresent(p -> bldr.add("organization", p));
		fullName().ifPresent(p -> bldr.add("fullName", p));
		email().ifPresent(p -> bldr.add("email", p));
		return bldr.build();
	}
}
