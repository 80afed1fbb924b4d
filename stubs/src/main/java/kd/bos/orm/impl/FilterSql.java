// Stand-in for the host platform's ORM filter translation: QFilter trees to SQL conditions with ? parameters over an entity's tables.
package kd.bos.orm.impl;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

/**
 * "prop" is a column of the entity (a table-group column through its side table, a localestring
 * through the main column); "ref.prop" goes through a basedata reference (its pk when prop is
 * "id"), "entry.prop" matches owners having such an entry row. References on another database
 * are resolved first to a pk list.
 */
public final class FilterSql {

	private final List<Object> params = new ArrayList<>();

	private int aliasSeq;

	public FilterSql() {
	}

	public List<Object> getParams() {
		return params;
	}

	public String nextAlias() {
		return "t" + (aliasSeq++);
	}

	/** The condition of all filters (AND), or null when there is none. */
	public String where(DynamicObjectType type, String alias, QFilter[] filters) {
		StringBuilder sb = new StringBuilder();
		if (filters != null) {
			for (QFilter f : filters) {
				if (f == null) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append(" AND ");
				}
				sb.append('(').append(compile(f, type, alias)).append(')');
			}
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	public String compile(QFilter f, DynamicObjectType type, String alias) {
		String head = path(f.getProperty(), f, type, alias);
		if (f.getNests().isEmpty()) {
			return head;
		}
		StringBuilder sb = new StringBuilder("(").append(head).append(')');
		for (QFilter.QFilterNest n : f.getNests()) {
			sb.append(' ').append(n.getOp()).append(" (").append(compile(n.getFilter(), type, alias)).append(')');
		}
		return sb.toString();
	}

	private String path(String path, QFilter f, DynamicObjectType type, String alias) {
		int dot = path.indexOf('.');
		String first = dot < 0 ? path : path.substring(0, dot);
		String rest = dot < 0 ? null : path.substring(dot + 1);
		IDataEntityProperty p = type.getProperties().get(first);
		if (p == null) {
			throw new IllegalArgumentException("entity " + type.getName() + " has no property " + first + " (filter " + f.getProperty() + ")");
		}
		if (rest == null) {
			if (p instanceof DynamicCollectionProperty) {
				throw new IllegalArgumentException("cannot filter on the collection " + first + " itself");
			}
			return predicate(type, alias, (DynamicProperty) p, f);
		}
		if (p instanceof DynamicComplexProperty) {
			DynamicObjectType ref = EntityStore.dynamicType(((DynamicComplexProperty) p).getComplexType());
			if ("id".equalsIgnoreCase(rest)) {
				return predicate(type, alias, (DynamicProperty) p, f);
			}
			String col = columnExpr(type, alias, (DynamicProperty) p);
			String refPk = ref.getPrimaryKey().getAlias();
			if (DBRoute.of(ref.getDBRouteKey()).getPhysicalKey().equals(DBRoute.of(type.getDBRouteKey()).getPhysicalKey())) {
				String ra = nextAlias();
				return col + " in (select " + ra + "." + refPk + " from " + ref.getAlias() + " " + ra + " where " + path(rest, f, ref, ra) + ")";
			}
			FilterSql sub = new FilterSql();
			String ra = sub.nextAlias();
			String sql = "select " + ra + "." + refPk + " from " + ref.getAlias() + " " + ra + " where " + sub.path(rest, f, ref, ra);
			List<Object> pks = DB.query(DBRoute.of(ref.getDBRouteKey()), sql, sub.params.toArray(), rs -> {
				List<Object> list = new ArrayList<>();
				while (rs.next()) {
					list.add(rs.getObject(1));
				}
				return list;
			});
			if (pks.isEmpty()) {
				return "1=0";
			}
			Integer t = ColumnTypes.typeOf(type.getDBRouteKey(), tableOf(type, (DynamicProperty) p), p.getAlias());
			for (Object pk : pks) {
				params.add(ColumnTypes.toDb(t, pk));
			}
			return col + " " + EntityStore.in("", pks.size()).trim();
		}
		if (p instanceof DynamicCollectionProperty) {
			DynamicObjectType et = ((DynamicCollectionProperty) p).getDynamicItemType();
			String ea = nextAlias();
			return alias + "." + type.getPrimaryKey().getAlias() + " in (select " + ea + "." + et.getJoinColumn() + " from " + et.getAlias() + " "
					+ ea + " where " + path(rest, f, et, ea) + ")";
		}
		throw new IllegalArgumentException("property " + first + " of " + type.getName() + " has no properties (filter " + f.getProperty() + ")");
	}

	private static String tableOf(DynamicObjectType type, DynamicProperty p) {
		return p.getTableGroup().isEmpty() ? type.getAlias() : type.getAlias() + "_" + p.getTableGroup();
	}

	/** The column as an expression on the alias (a table-group column through a scalar subquery). */
	public String columnExpr(DynamicObjectType type, String alias, DynamicProperty p) {
		if (p.getTableGroup().isEmpty()) {
			return alias + "." + p.getAlias();
		}
		String ga = nextAlias();
		String pk = type.getPrimaryKey().getAlias();
		return "(select " + ga + "." + p.getAlias() + " from " + tableOf(type, p) + " " + ga + " where " + ga + "." + pk + " = " + alias + "." + pk + ")";
	}

	private String predicate(DynamicObjectType type, String alias, DynamicProperty p, QFilter f) {
		String table = tableOf(type, p);
		Integer sqlType = ColumnTypes.typeOf(type.getDBRouteKey(), table, p.getAlias());
		if (sqlType == null) {
			throw new IllegalStateException("table " + table + " has no column " + p.getAlias() + " of property " + p.getName());
		}
		if (p.getTableGroup().isEmpty()) {
			return condition(alias + "." + p.getAlias(), sqlType, p, f);
		}
		String ga = nextAlias();
		String pk = type.getPrimaryKey().getAlias();
		return alias + "." + pk + " in (select " + ga + "." + pk + " from " + table + " " + ga + " where "
				+ condition(ga + "." + p.getAlias(), sqlType, p, f) + ")";
	}

	private String condition(String col, Integer sqlType, DynamicProperty p, QFilter f) {
		String cp = f.getCP();
		Object v = f.getValue();
		switch (cp) {
			case "is null":
			case "is not null":
				return col + " " + cp;
			case "in":
			case "not in": {
				List<Object> values = toList(v);
				if (values.isEmpty()) {
					return "in".equals(cp) ? "1=0" : "1=1";
				}
				StringBuilder sb = new StringBuilder(col).append(' ').append(cp).append(" (");
				for (int i = 0; i < values.size(); i++) {
					sb.append(i == 0 ? "?" : ",?");
					params.add(ColumnTypes.toDb(sqlType, value(p, values.get(i))));
				}
				return sb.append(')').toString();
			}
			case "like":
			case "not like":
				params.add(v == null ? null : v.toString());
				return col + " " + cp + " ?";
			default:
				if (v == null && ("=".equals(cp) || "<>".equals(cp))) {
					return col + ("=".equals(cp) ? " is null" : " is not null");
				}
				params.add(ColumnTypes.toDb(sqlType, value(p, v)));
				return col + " " + cp + " ?";
		}
	}

	private static Object value(DynamicProperty p, Object v) {
		if (v == null) {
			return null;
		}
		if (p instanceof DynamicSimpleProperty) {
			String kind = p.getKind();
			if ("datetime".equals(kind)) {
				return ColumnTypes.toDate(v);
			}
		}
		return v;
	}

	private static List<Object> toList(Object v) {
		List<Object> ret = new ArrayList<>();
		if (v == null) {
			return ret;
		}
		if (v instanceof Collection) {
			ret.addAll((Collection<?>) v);
		} else if (v.getClass().isArray()) {
			for (int i = 0, n = Array.getLength(v); i < n; i++) {
				ret.add(Array.get(v, i));
			}
		} else {
			ret.add(v);
		}
		return ret;
	}
}
