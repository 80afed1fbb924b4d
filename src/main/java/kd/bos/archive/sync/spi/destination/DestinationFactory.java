/*
 * Resolves a Destination for a connection type code through the extension mechanism and caches it
 * in a static concurrent map, so every later call with the same code returns the same instance.
 * Lookup failures raise a RuntimeException naming the unsupported type.
 */
package kd.bos.archive.sync.spi.destination;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.archive.sync.spi.connection.ConnectionType;
import kd.bos.bundle.BosRes;
import kd.bos.extension.ExtensionFactory;
import kd.bos.util.ExceptionUtils;

public class DestinationFactory {

	private static ConcurrentHashMap<String , Destination> poolMap = new ConcurrentHashMap<>();
	private static ExtensionFactory<Destination> factory;
	static {
		factory = ExtensionFactory.getExtensionFacotry(Destination.class);
	}
	/**
	 * 获取实例，按连接类型编码缓存，相同连接类型复用同一实例。
	 * @param connectionType 连接类型信息
	 */
	public static Destination getDestination(ConnectionType connectionType) {
		
		String key = connectionType.getConnectionTypeCode();
		
		// computeIfAbsent runs the lookup only when the code is not yet cached. If the lookup
		// throws, nothing is stored, and the next call tries again.
		return poolMap.computeIfAbsent(key, x -> getDestinationExtension(connectionType.getConnectionTypeCode()));
	}
	
	
	private static Destination getDestinationExtension(String connectionType) {
    	Destination destination = null;
    	try {
    		destination = factory.getExtension(connectionType, false);
		} catch (Exception e) {
			// When parseException returns, destination stays null and the check below throws the
			// "not supported" error.
			ExceptionUtils.parseException(e);
		}
    	if(destination == null) {
    		throw new RuntimeException(BosRes.get("bos-archive", "DestinationFactory_0", "不支持[%s]类型的目标地址同步。", new Object[] { connectionType }));
    	}
    	return destination;
	}
}
