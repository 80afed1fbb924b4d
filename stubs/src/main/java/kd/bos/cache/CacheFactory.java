// Stand-in for the host platform's CacheFactory: the entry to the platform caches.
package kd.bos.cache;

public final class CacheFactory {

	private static final CommonCacheFactory common = new CommonCacheFactory();

	private CacheFactory() {
	}

	public static CommonCacheFactory getCommonCacheFactory() {
		return common;
	}
}
