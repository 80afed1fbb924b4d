// Stand-in for the host platform's filter condition: the rows of a saved filter, read from JSON {"filterRow":[{...}, ...]}.
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FilterCondition implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<SimpleFilterRow> filterRow = new ArrayList<>();

	public List<SimpleFilterRow> getFilterRow() {
		return filterRow;
	}

	public void setFilterRow(List<SimpleFilterRow> filterRow) {
		this.filterRow = filterRow == null ? new ArrayList<>() : filterRow;
	}
}
