/*
 * Declares a D-Bus interface through dbus-java annotations: remote callers reach the methods under
 * the capitalised member names given, read the annotated getters as bound properties, and can
 * receive RestartRequest signals. The interface name and the well-known bus name are the same
 * string, and the object is served at OBJECT_PATH.
 */
package com.mivarex.vmsee.agent.lib;

import org.freedesktop.dbus.annotations.DBusBoundProperty;
import org.freedesktop.dbus.annotations.DBusInterfaceName;
import org.freedesktop.dbus.annotations.DBusMemberName;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.interfaces.DBusInterface;
import org.freedesktop.dbus.messages.DBusSignal;

@DBusInterfaceName(value = AppInfo.DBUS_INTERFACE_NAME)
public interface AppInfo extends DBusInterface{
	public final static String DBUS_INTERFACE_NAME = "com.mivarex.vmsee.agent.AppInfo";
	public final static String BUS_NAME = "com.mivarex.vmsee.agent.AppInfo";
	public final static String OBJECT_PATH = "/com/mivarex/vmsee/agent/AppInfo";
	
	@DBusMemberName("InvalidateSession")
    void invalidateSession(String sessionId);
	
	@DBusMemberName("RequestAdministratorToken")
	Token requestAdministratorToken(String tenantOrUrl, String redirectUriPrefix, String redirectUri) throws Exception;

	@DBusMemberName("SetSystemProperty")
	void setSystemProperty(String key, String value);

	@DBusMemberName("GetSystemProperty")
	String getSystemProperty(String key);
	
    @DBusBoundProperty
    String[] getNetworkShares();

    @DBusBoundProperty
	long getTotalMemory();

    @DBusBoundProperty
	long getFreeMemory();

    @DBusBoundProperty
	long getUsedMemory();

    @DBusBoundProperty
	long getThreads();
	
	class RestartRequest extends DBusSignal {
		public final String reason;

		/**
		 * The reason is passed to DBusSignal as the signal's only argument and is also kept in a
		 * field for receivers to read.
		 */
		public RestartRequest(String path, String reason) throws DBusException {
			super(path, reason);
			this.reason = reason;
		}

		public String getReason() {
			return reason;
		}
	}

}
