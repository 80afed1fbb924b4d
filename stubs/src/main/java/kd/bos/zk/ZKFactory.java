// Stand-in for the host platform's ZKFactory: Curator clients for the ZooKeeper a configUrl ("host:port[,host:port][/root]") names.
package kd.bos.zk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.CreateMode;

import kd.bos.instance.Instance;
import kd.bos.util.NetAddressUtils;

public final class ZKFactory {

	private static final Map<String, CuratorFramework> clients = new ConcurrentHashMap<>();

	private ZKFactory() {
	}

	/** The root path of the configUrl with a trailing "/" ("/" when it names none). */
	public static String getZkRootPath(String configUrl) {
		String url = check(configUrl);
		int at = url.indexOf('/');
		if (at < 0 || at == url.length() - 1) {
			return "/";
		}
		String root = url.substring(at);
		return root.endsWith("/") ? root : root + "/";
	}

	/**
	 * A started client for the configUrl's servers, one per connect string. On first connect this
	 * node registers itself (ephemeral) under root + clusterName + "/runtime/monitor/nodes" as
	 * "instanceId(ip)", as the host's monitor does.
	 */
	public static CuratorFramework getZKClient(String configUrl) {
		String url = check(configUrl);
		int at = url.indexOf('/');
		String connect = at < 0 ? url : url.substring(0, at);
		return clients.computeIfAbsent(connect, k -> {
			CuratorFramework client = CuratorFrameworkFactory.newClient(k, new ExponentialBackoffRetry(500, 3));
			client.start();
			try {
				if (!client.blockUntilConnected(15, TimeUnit.SECONDS)) {
					client.close();
					throw new IllegalStateException("ZooKeeper " + k + " is not reachable.");
				}
				String node = getZkRootPath(url) + Instance.getClusterName() + "/runtime/monitor/nodes/"
						+ Instance.getInstanceId() + "(" + NetAddressUtils.getLocalIpAddress() + ")";
				if (client.checkExists().forPath(node) != null) {
					// left by an earlier run of this node whose session has not expired yet
					client.delete().forPath(node);
				}
				client.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(node);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				client.close();
				throw new IllegalStateException(e);
			} catch (IllegalStateException e) {
				throw e;
			} catch (Exception e) {
				client.close();
				throw new IllegalStateException("ZooKeeper " + k + ": " + e.getMessage(), e);
			}
			return client;
		});
	}

	private static String check(String configUrl) {
		if (configUrl == null || configUrl.trim().isEmpty()) {
			throw new IllegalStateException("No ZooKeeper is set (setting configUrl is empty).");
		}
		return configUrl.trim();
	}
}
