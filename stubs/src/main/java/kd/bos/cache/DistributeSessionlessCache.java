// Stand-in for the host platform's DistributeSessionlessCache: a key to text cache shared by the cluster.
package kd.bos.cache;

import java.util.concurrent.TimeUnit;

public interface DistributeSessionlessCache {

	String get(String key);

	void remove(String key);

	/** Adds 1 to the number stored under key (0 if none) and sets its expiry; returns the new number. */
	long inc(String key, int timeout, TimeUnit unit);
}
