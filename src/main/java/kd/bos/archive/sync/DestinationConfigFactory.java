/*
 * Builds and caches the JDBC settings of a sync destination for each tenant and region.
 * getDestinationConfig keys a static concurrent map by the current tenant id, "_" and the region,
 * and on a miss calls loadDestinationConfig. That method reads a system property whose value is
 * properties text, requires jdbcUrl, and sets username and password only when present. Missing or
 * unparsable settings throw a RuntimeException whose localized message names the property key.
 */
package kd.bos.archive.sync;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bundle.BosRes;
import kd.bos.context.RequestContext;
import kd.bos.util.StringUtils;

public class DestinationConfigFactory {
	/**
	 * Entries are never removed, so a system property changed after the first load for a tenant
	 * and region is not picked up.
	 */
	private static ConcurrentHashMap<String, DestinationConfig> destinationConfigMap = new ConcurrentHashMap<>();
	
	public static DestinationConfig getDestinationConfig(String region) {
		String tenantIdRegion = RequestContext.get().getTenantId() + "_" + region;
		
		// If the loader throws, no entry is stored, so the next call for that key loads again.
		return destinationConfigMap.computeIfAbsent(tenantIdRegion, k -> loadDestinationConfig(region));
	}
	
	public static DestinationConfig loadDestinationConfig(String region) {
		// For tenant t1 and region cn the key is t1_archive.sync.destination.cn.
		String key = RequestContext.get().getTenantId() + "_" + "archive.sync.destination" 
       			   + "." + region;
		String value = System.getProperty(key);
		
		if (StringUtils.isEmpty(value)) {
			throw new RuntimeException(BosRes.get("bos-archive", "DestinationConfigFactory_0", "[%s]同步配置目的地址未配置。", new Object[] { key }));
		}
		
		Properties prop = new Properties();
		StringReader reader = new StringReader(value);
		try {
			// The value is read in Properties text format, so settings go one per line, such as
			// jdbcUrl=... and username=....
			prop.load(reader);
		} catch (IOException e) {
			throw new RuntimeException(BosRes.get("bos-archive", "DestinationConfigFactory_1", "[%s]同步配置目的地址解析异常。", new Object[] { key }));
		}
		
		DestinationConfig destinationConfig = new DestinationConfig();
		
		String jdbcUrl = prop.getProperty("jdbcUrl");
		if (StringUtils.isEmpty(jdbcUrl)) {
			throw new RuntimeException(BosRes.get("bos-archive", "DestinationConfigFactory_2", "[%s]同步配置jdbcUrl为空。", new Object[] { key }));
		}
		destinationConfig.setJdbcUrl(jdbcUrl);
		
		String username = prop.getProperty("username");
		if (username != null) {
			destinationConfig.setUsername(username);
		}
		
		String password = prop.getProperty("ppword");
		if (password != null) {
			destinationConfig.setPassword(password);
		}
		
		return destinationConfig;
	}
}
