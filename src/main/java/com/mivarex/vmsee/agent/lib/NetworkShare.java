/*
 * Describes a forwarded network endpoint: a name, a WEB or PORT type and a target URI. It builds
 * these from "net" sections of an INI config, from compact "TYPE:name:target" specs or from plain
 * URLs. toSpec writes the compact form that fromShareSpec parses, URL-encoding the name so colons
 * inside it don't shift the split. getPort and getHostname derive details from the target, giving
 * 0 or null when it can't be parsed.
 */
package com.mivarex.vmsee.agent.lib;

import com.sshtools.jini.INI;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NetworkShare {
	
    public enum Type {
    	WEB, PORT
    }

    private String name;
    private Type type;
	private String uri;

	public NetworkShare() {
	}

	NetworkShare(String name, Type type, String uri) {
		this.name = name;
		this.type = type;
		this.uri = uri;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public static List<NetworkShare> fromResourcesConfig(INI.Section resources) {
		// Only non-empty "net" subsections become shares, and a missing section yields an empty
		// list; "target" becomes the URI.
		return resources.allSectionsOr("net").
			map(netsecs -> Arrays.asList(netsecs)
					.stream()
					.filter(s -> !s.empty())
					.map(sec -> new NetworkShare(sec.get("name"), sec.getEnum(Type.class, "type"), sec.get("target")))
					.toList()).orElse(Collections.emptyList());
	}
	
	public String toSpec() {
		try {
			return type.name() + ":" + URLEncoder.encode(name == null ? "" : name, "UTF-8") + ":" + uri;
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public int getPort() {
		try {
			var uri = new URI(this.uri);
			if(uri.getPort() != -1) 
				return uri.getPort();
			if(uri.getScheme().equals("http"))
				return 80;
			if(uri.getScheme().equals("https"))
				return 443;
			return 0;
		}
		catch(Exception e) {
			return 0;
		}
	}
	
	public static List<NetworkShare> fromShareSpecs(String[] shareSpecs) {
		var l = new ArrayList<NetworkShare>();
		for(var spec : shareSpecs)
			l.add(fromShareSpec(spec));
		return l;
	}
	
	public static NetworkShare fromShareSpec(String spec) {
		
		/* Try to parse the spec as a URL first */
		try {
			// A spec java.net.URL accepts is kept whole as a WEB share named after its host.
			var url = new URL(spec); 
			return new NetworkShare(url.getHost(), Type.WEB, url.toString());
		}
		catch(MalformedURLException murle) {
		}
		
		/* Not a URL, assume the compact TYPE:name:target format */
		int i = spec.indexOf(':');
		var type = Type.valueOf(spec.substring(0, i));
		int i2 = spec.indexOf(':', i + 1);
		String name = URLDecoder.decode(spec.substring(i + 1, i2), StandardCharsets.UTF_8);
		return new NetworkShare(name, type, spec.substring(i2 + 1));
	}
	
	public String getHostname() {
		try {
			var uri = new URI(this.uri);
			// Opaque or relative targets have no host and give null, as unparsable ones do.
			if(uri.getHost() == null) {
				return null;
			}
			else {
				return uri.getHost();
			}
		}
		catch(Exception e) {
			return null;
		}
	}
}
