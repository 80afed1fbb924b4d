// Stand-in for the host platform's common cache factory: hands out the cluster caches (here in-memory ones).
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class CommonCacheFactory {

	/**
	 * Held in this JVM only, unlike the platform's cluster-wide cache.
	 */
	private final DistributeSessionlessCache sessionlessCache = new MemoryCache();

	public DistributeSessionlessCache getDistributeSessionlessCache() {
		return sessionlessCache;
	}

	private static final class MemoryCache implements DistributeSessionlessCache {

		private static final class Entry {
			final String value;
			final long expireAt;

			Entry(String value, long expireAt) {
				this.value = value;
				this.expireAt = expireAt;
			}

			boolean expired() {
				return expireAt > 0 && System.currentTimeMillis() >= expireAt;
			}
		}

		private final Map<String, Entry> map = new ConcurrentHashMap<>();

		@Override
		public String get(String key) {
			Entry e = map.get(key);
			if (e == null) {
				return null;
			}
			if (e.expired()) {
				map.remove(key, e);
				return null;
			}
			return e.value;
		}

		@Override
		public void remove(String key) {
			map.remove(key);
		}

		@Override
		public long inc(String key, int timeout, TimeUnit unit) {
			long expireAt = System.currentTimeMillis() + unit.toMillis(timeout);
			Entry e = map.compute(key, (k, old) -> {
				long n = 0;
				if (old != null && !old.expired() && old.value != null) {
					try {
						n = Long.parseLong(old.value.trim());
					} catch (NumberFormatException ex) {
						n = 0;
					}
				}
				return new Entry(String.valueOf(n + 1), expireAt);
			});
			return Long.parseLong(e.value);
		}
	}
}
