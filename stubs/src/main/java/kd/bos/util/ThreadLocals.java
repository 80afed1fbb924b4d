// Stand-in for the host platform's ThreadLocals: releases per-thread caches of the host.
package kd.bos.util;

public final class ThreadLocals {

	private ThreadLocals() {
	}

	/**
	 * The stand-in host keeps no per-thread caches beyond scoped ones (request context, TX and
	 * sharding scopes), which their own close/restore releases; so there is nothing to drop here.
	 */
	public static void release() {
		// nothing cached per thread
	}
}
