// Stand-in for the host platform's xdb CacheContext: hands out executor caches (sharding is off, so they hold nothing).
package kd.bos.xdb.cache;

public final class CacheContext {

	private static final CacheContext instance = new CacheContext();

	private CacheContext() {
	}

	public static CacheContext get() {
		return instance;
	}

	public Cache createExecutorCache() {
		return () -> {
		};
	}
}
