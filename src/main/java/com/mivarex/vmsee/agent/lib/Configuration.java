/*
 * Wraps two INI-backed configuration sets for one scope: the agent or guest settings, which hold
 * the agent, cloud and updates sections, and a separate product set that holds the product and
 * resources sections. Both sets read and write in that same scope, load their schemas from
 * resources beside this class, and share an optional change monitor.
 */
package com.mivarex.vmsee.agent.lib;

import com.sshtools.jini.INI;
import com.sshtools.jini.config.INISet;
import com.sshtools.jini.config.INISet.Scope;
import com.sshtools.jini.config.Monitor;

import java.nio.file.Path;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application configuration sections.
 */
public final class Configuration {

	static Logger LOG = LoggerFactory.getLogger(Configuration.class);
	private final INISet iniSet;
	private final INI ini;
	private final INISet productIniSet;
	private final INI productIni;
	
	public Configuration(Scope scope) {
		this(scope, null);
	}

	public Configuration(Scope scope, Monitor monitor) {
		this(scope, monitor, false);
	}
	
	public Configuration(Scope scope, Monitor monitor, boolean guest) {
		// The guest flag only changes the set's base name, so guest and agent settings are kept as
		// separate documents under the same app.
		var bldr = new INISet.Builder(guest ? "guest" : "agent")
				.withApp("vmsee-agent")
				.withScopes(scope)
				.withWriteScope(scope)
				.withSchema(Configuration.class, "Configuration.schema.ini");
		if(monitor != null)
			bldr.withMonitor(monitor);
		this.iniSet = bldr.build();
		this.ini = iniSet.document();
		
		var productBldr = new INISet.Builder("product")
				.withApp("vmsee-agent")
				.withScopes(scope)
				.withWriteScope(scope)
				.withSchema(Configuration.class, "Product.schema.ini");
		if(monitor != null)
			productBldr.withMonitor(monitor);
		this.productIniSet = productBldr.build();
		this.productIni = productIniSet.document();
	}

	public String name() {
		// An absent or empty name is replaced by a new six-character ID that is written back, so
		// later calls return that same ID.
		var name = agent().getOr("name");
		if(name.isPresent() && name.get().length() > 0)
			return name.get();
		else {
			var genName = Ids.generateShortId();
			agent().put("name", genName);
			return genName;
		}
	}

	public INI document() {
		return ini;
	}

	/**
	 * For remote access, the full VMSee Cloud user name.
	 * 
	 * @return uname
	 */
	public String fqn() {
		// Example: name Ab3xYz, username ops and tenant acme give Ab3xYz@ops#acme; without a
		// tenant entry the # part is omitted. The call may generate and store a name.
		var cloud = cloud();
		var un = name() + "@" + cloud.get("username");
		if (cloud.contains("tenant"))
			un += "#" + cloud.get("tenant");
		return un;
	}

	public INI.Section product() {
		return productIni.obtainSection("product");
	}
	
	public INI.Section resources() {
		return productIni.obtainSection("resources");
	}

	public INI.Section cloud() {
		return ini.obtainSection("cloud");
	}
	public INI.Section agent() {
		return ini.obtainSection("agent");
	}

	public Path dir() {
		// Always the global-scope path, whatever scope this instance was built with.
		return iniSet.appPathForScope(Scope.GLOBAL);
	}

	public INI.Section updates() {
		return ini.obtainSection("updates");
	}
}
