// Stand-in for the host platform's DataSet: rows of selected fields from a query, iterated once and closed.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {

	@Override
	void close();
}
