// Stand-in for the host platform's xdb PKTempTableHint: a per-thread flag to keep big IN lists out of a temporary pk table.
package kd.bos.xdb.temptable.pk;

public class PKTempTableHint implements AutoCloseable {

	private static final ThreadLocal<Integer> skipDepth = ThreadLocal.withInitial(() -> 0);

	private boolean closed;

	private PKTempTableHint() {
		skipDepth.set(skipDepth.get() + 1);
	}

	public static PKTempTableHint skip() {
		return new PKTempTableHint();
	}

	public static boolean isSkip() {
		return skipDepth.get() > 0;
	}

	@Override
	public void close() {
		if (!closed) {
			closed = true;
			skipDepth.set(Math.max(0, skipDepth.get() - 1));
		}
	}
}
