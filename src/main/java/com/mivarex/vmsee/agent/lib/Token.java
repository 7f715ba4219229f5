/*
 * Carries a token id, the session it belongs to and an expiry as a D-Bus struct. The @Position
 * indexes fix the marshalled field order, so changing them changes the wire layout. The no-arg
 * constructor gives empty strings and zero expiry.
 */
package com.mivarex.vmsee.agent.lib;

import org.freedesktop.dbus.Struct;
import org.freedesktop.dbus.annotations.Position;

public class Token extends Struct {

    @Position(0)
    private String token = "";

    @Position(1)
	private String session = "";
    
	@Position(2)
    private long expiry;

    public Token() {
        this("", "", 0);
    }

    public Token(String token, String session, long expiry) {
        this.token = token;
        this.expiry = expiry;
        this.session = session;
    }

    /**
     * The id accessors read and write the token field.
     */
    public String getId() {
        return token;
    }

    public void setId(String id) {
        this.token = id;
    }

    public long getExpiry() {
        return expiry;
    }

    public void setExpiry(long expiry) {
        this.expiry = expiry;
    }

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}
}
