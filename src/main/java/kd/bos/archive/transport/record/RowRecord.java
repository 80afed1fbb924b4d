package kd.bos.archive.transport.record;

/**
 * One row passed from a reader to a writer: the pk, the shard index (findex) of the pk middle
 * tables, the fpkid of a multi-language row, and the column values in the order the reader and
 * writer agreed on (for cross rows the pk is the first column).
 */
public class RowRecord {

	private Object pk;
	private long index;
	private Object pkId;
	private Object[] columns;

	/**
	 * Pk-only rows get an empty column array rather than null.
	 */
	public RowRecord() {
		this.columns = new Object[0];
	}

	public RowRecord(int columnCount) {
		this.columns = new Object[columnCount];
	}

	/**
	 * Calling this() first keeps columns non-null.
	 */
	public RowRecord(Object pk, long index) {
		this();
		this.pk = pk;
		this.index = index;
	}

	public Object getPk() {
		return pk;
	}

	public void setPk(Object pk) {
		this.pk = pk;
	}

	public void setIndex(long index) {
		this.index = index;
	}

	public Object getPkId() {
		return pkId;
	}

	public void setPkId(Object pkId) {
		this.pkId = pkId;
	}

	public Object[] getColumns() {
		return columns;
	}

	/**
	 * The array never grows: i must be below the column count given at construction.
	 */
	public void setColumn(int i, Object value) {
		this.columns[i] = value;
	}

	/**
	 * The parameters of "(fid,findex) values(?,?)".
	 */
	public Object[] getPkAndIndex() {
		// The order pk, index matches the placeholders (fid, findex).
		return new Object[] { pk, index };
	}
}
