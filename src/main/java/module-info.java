/**
 * Opens every package to reflection and exports the library package. The JSON, HTTP client,
 * picocli, logging and INI config modules pass on transitively to dependants.
 */
open module com.mivarex.vmsee.agent.lib {
	requires org.slf4j;
	requires transitive com.sshtools.jini.config;
	requires com.sshtools.maverick.base;
	requires static uk.co.bithatch.nativeimage.annotations;
	requires java.naming;
	requires transitive java.logging;
	requires transitive info.picocli;
	requires transitive jakarta.json;
	requires transitive java.net.http;
	requires org.freedesktop.dbus;
	
	exports com.mivarex.vmsee.agent.lib;
}
