// Stand-in for the host platform's ID: unique long ids, time-based so they stay unique across runs.
package kd.bos.id;

import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicLong;

public final class ID {

	private static final long EPOCH = 1577836800000L; // 2020-01-01
	private static final int SEQ_BITS = 12;
	private static final int NODE_BITS = 6;
	/** Node bits from the instance id and the process, so two processes started in the same millisecond differ. */
	private static final long NODE = Math.floorMod(31L * String.valueOf(System.getProperty("instanceId")).hashCode()
			+ ManagementFactory.getRuntimeMXBean().getName().hashCode(), 1L << NODE_BITS);

	/** (milliseconds since EPOCH, sequence) packed; only moves forward. */
	private static final AtomicLong last = new AtomicLong();

	private ID() {
	}

	/** A positive long, unique in this process and (by time and node bits) across runs. */
	public static long genLongId() {
		while (true) {
			long prev = last.get();
			long now = (System.currentTimeMillis() - EPOCH) << SEQ_BITS;
			long next = now > prev ? now : prev + 1;
			if (last.compareAndSet(prev, next)) {
				return (next << NODE_BITS) | NODE;
			}
		}
	}

	/** A unique id as text of lowercase letters and digits. */
	public static String genStringId() {
		return longTo36Radix(genLongId());
	}

	public static String longTo36Radix(long value) {
		return Long.toString(value, 36);
	}
}
