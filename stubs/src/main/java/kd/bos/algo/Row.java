// Stand-in for the host platform's Row: one row of a DataSet, read by field name.
package kd.bos.algo;

public interface Row {

	Object get(String field);

	String getString(String field);
}
