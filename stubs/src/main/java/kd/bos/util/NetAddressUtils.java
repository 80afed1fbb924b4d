// Stand-in for the host platform's NetAddressUtils: this host's address (setting localIp, else the local host address).
package kd.bos.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class NetAddressUtils {

	private NetAddressUtils() {
	}

	public static String getLocalIpAddress() {
		String ip = System.getProperty("localIp");
		if (ip != null && !ip.trim().isEmpty()) {
			return ip.trim();
		}
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}
}
