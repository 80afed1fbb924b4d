// Stand-in for the host platform's Instance: ids of this node (settings instanceId, clusterName).
package kd.bos.instance;

public final class Instance {

	private Instance() {
	}

	public static String getInstanceId() {
		return System.getProperty("instanceId", "node1");
	}

	public static String getClusterName() {
		return System.getProperty("clusterName", "archive");
	}
}
