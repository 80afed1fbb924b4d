// Stand-in for the host platform's xdb PKTempTableHint: a scope keeping big IN lists out of a temporary pk table; without sharding there is none.
package kd.bos.xdb.temptable.pk;

public class PKTempTableHint implements AutoCloseable {

	private PKTempTableHint() {
	}

	public static PKTempTableHint skip() {
		return new PKTempTableHint();
	}

	@Override
	public void close() {
		// nothing was switched, nothing to restore
	}
}
