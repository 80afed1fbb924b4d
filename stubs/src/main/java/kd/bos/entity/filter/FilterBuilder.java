// Stand-in for the host platform's filter builder: turns a FilterCondition of an entity into a QFilter (fields checked against the entity).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Compare types: =, &lt;&gt;, &gt;, &gt;=, &lt;, &lt;=, like, not like, in, not in, is null, is not
 * null (also eq, ne, gt, ge, lt, le). A like value is used as written (put the % in it). Rows are
 * joined by their logic (and/or, also 0/1) with AND before OR; brackets group. No rows gives
 * "id is not null" (every row).
 */
public class FilterBuilder {

	private final MainEntityType entityType;

	private final FilterCondition condition;

	private QFilter qFilter;

	public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
		if (entityType == null) {
			throw new IllegalArgumentException("entity type is null");
		}
		this.entityType = entityType;
		this.condition = condition == null ? new FilterCondition() : condition;
	}

	public void buildFilter() {
		List<Object> tokens = new ArrayList<>();
		List<SimpleFilterRow> rows = condition.getFilterRow();
		for (int i = 0; i < rows.size(); i++) {
			SimpleFilterRow row = rows.get(i);
			for (int k = 0; k < count(row.getLeftBracket(), '('); k++) {
				tokens.add("(");
			}
			tokens.add(leaf(row));
			for (int k = 0; k < count(row.getRightBracket(), ')'); k++) {
				tokens.add(")");
			}
			if (i < rows.size() - 1) {
				tokens.add(logic(row.getLogic()));
			}
		}
		if (tokens.isEmpty()) {
			qFilter = new QFilter("id", "is not null", null);
			return;
		}
		int[] pos = { 0 };
		Node node = expr(tokens, pos);
		if (pos[0] != tokens.size()) {
			throw new IllegalArgumentException("unbalanced brackets in filter of " + entityType.getName());
		}
		qFilter = toQFilter(node);
	}

	public QFilter getQFilter() {
		return qFilter;
	}

	private static int count(String s, char c) {
		int n = 0;
		if (s != null) {
			for (char x : s.toCharArray()) {
				if (x == c) {
					n++;
				} else if (!Character.isWhitespace(x)) {
					throw new IllegalArgumentException("bad bracket text: " + s);
				}
			}
		}
		return n;
	}

	private static String logic(String logic) {
		if (logic == null || logic.trim().isEmpty()) {
			return QFilter.AND;
		}
		switch (logic.trim().toLowerCase(Locale.ROOT)) {
			case "and":
			case "0":
			case "&&":
				return QFilter.AND;
			case "or":
			case "1":
			case "||":
				return QFilter.OR;
			default:
				throw new IllegalArgumentException("bad filter logic: " + logic);
		}
	}

	private static String compare(String cp) {
		if (cp == null) {
			throw new IllegalArgumentException("filter row without compareType");
		}
		switch (cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ")) {
			case "eq":
				return "=";
			case "ne":
				return "<>";
			case "gt":
				return ">";
			case "ge":
				return ">=";
			case "lt":
				return "<";
			case "le":
				return "<=";
			default:
				return cp;
		}
	}

	private QFilter leaf(SimpleFilterRow row) {
		String field = row.getFieldName();
		if (field == null || field.trim().isEmpty()) {
			throw new IllegalArgumentException("filter row without fieldName");
		}
		checkField(field.trim());
		String cp = compare(row.getCompareType());
		List<Object> values = values(row.getValue());
		QFilter f = new QFilter(field.trim(), cp, null);
		String normal = f.getCP();
		Object value;
		if ("in".equals(normal) || "not in".equals(normal)) {
			value = values;
		} else if ("is null".equals(normal) || "is not null".equals(normal)) {
			value = null;
		} else if (values.size() == 1) {
			value = values.get(0);
		} else {
			throw new IllegalArgumentException("filter on " + field + " with " + cp + " needs one value, has " + values);
		}
		return new QFilter(field.trim(), cp, value);
	}

	/** A value, a list of values, or a list of {"value": x} objects. */
	private static List<Object> values(Object v) {
		List<Object> ret = new ArrayList<>();
		if (v == null) {
			return ret;
		}
		if (v instanceof Collection) {
			for (Object o : (Collection<?>) v) {
				if (o instanceof Map && ((Map<?, ?>) o).containsKey("value")) {
					ret.add(((Map<?, ?>) o).get("value"));
				} else {
					ret.add(o);
				}
			}
		} else {
			ret.add(v);
		}
		return ret;
	}

	private void checkField(String field) {
		IDataEntityType type = entityType;
		String[] parts = field.split("\\.");
		for (int i = 0; i < parts.length; i++) {
			IDataEntityProperty p = type.getProperties().get(parts[i]);
			if (p == null) {
				throw new IllegalArgumentException("entity " + entityType.getName() + " has no field " + field);
			}
			if (i < parts.length - 1) {
				if (p instanceof DynamicComplexProperty && ((DynamicComplexProperty) p).getComplexType() != null) {
					type = ((DynamicComplexProperty) p).getComplexType();
				} else if (p instanceof DynamicCollectionProperty) {
					type = ((DynamicCollectionProperty) p).getItemType();
				} else {
					throw new IllegalArgumentException("field " + field + " of " + entityType.getName() + " goes through " + parts[i]);
				}
			} else if (p instanceof DynamicCollectionProperty) {
				throw new IllegalArgumentException("field " + field + " of " + entityType.getName() + " is a collection");
			}
		}
	}

	// ---------------------------------------------------------------- expression tree

	private static final class Node {
		final String op;
		final List<Node> kids = new ArrayList<>();
		final QFilter leaf;

		Node(String op, QFilter leaf) {
			this.op = op;
			this.leaf = leaf;
		}
	}

	private static Node expr(List<Object> t, int[] pos) {
		Node first = term(t, pos);
		if (pos[0] >= t.size() || !QFilter.OR.equals(t.get(pos[0]))) {
			return first;
		}
		Node or = new Node(QFilter.OR, null);
		or.kids.add(first);
		while (pos[0] < t.size() && QFilter.OR.equals(t.get(pos[0]))) {
			pos[0]++;
			or.kids.add(term(t, pos));
		}
		return or;
	}

	private static Node term(List<Object> t, int[] pos) {
		Node first = factor(t, pos);
		if (pos[0] >= t.size() || !QFilter.AND.equals(t.get(pos[0]))) {
			return first;
		}
		Node and = new Node(QFilter.AND, null);
		and.kids.add(first);
		while (pos[0] < t.size() && QFilter.AND.equals(t.get(pos[0]))) {
			pos[0]++;
			Node k = factor(t, pos);
			if (QFilter.AND.equals(k.op)) {
				and.kids.addAll(k.kids);
			} else {
				and.kids.add(k);
			}
		}
		return and;
	}

	private static Node factor(List<Object> t, int[] pos) {
		if (pos[0] >= t.size()) {
			throw new IllegalArgumentException("filter ends too early");
		}
		Object tok = t.get(pos[0]++);
		if ("(".equals(tok)) {
			Node inner = expr(t, pos);
			if (pos[0] >= t.size() || !")".equals(t.get(pos[0]))) {
				throw new IllegalArgumentException("missing ) in filter");
			}
			pos[0]++;
			return inner;
		}
		if (tok instanceof QFilter) {
			return new Node(null, (QFilter) tok);
		}
		throw new IllegalArgumentException("unexpected " + tok + " in filter");
	}

	/**
	 * QFilter nests read with AND before OR and each nest bracketed, so an OR node can take its
	 * first part as head; an AND node needs a head without OR nests (a leaf), else "id is not
	 * null" heads it.
	 */
	private static QFilter toQFilter(Node n) {
		if (n.leaf != null) {
			return n.leaf;
		}
		if (QFilter.OR.equals(n.op)) {
			QFilter head = toQFilter(n.kids.get(0));
			for (int i = 1; i < n.kids.size(); i++) {
				head.or(toQFilter(n.kids.get(i)));
			}
			return head;
		}
		Node headNode = null;
		for (Node k : n.kids) {
			if (k.leaf != null) {
				headNode = k;
				break;
			}
		}
		QFilter head = headNode == null ? new QFilter("id", "is not null", null) : headNode.leaf;
		for (Node k : n.kids) {
			if (k != headNode) {
				head.and(toQFilter(k));
			}
		}
		return head;
	}
}
