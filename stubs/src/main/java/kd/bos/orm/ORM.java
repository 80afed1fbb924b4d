// Stand-in for the host platform's ORM: queries entities by QFilter (SQL on the entity's route), creates new objects, counts.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.impl.MemoryDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.BusinessDataReader;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.impl.FilterSql;
import kd.bos.orm.query.QFilter;

/** Filters of an array are joined by AND; a null array (or null elements) filters nothing. */
public class ORM {

	protected ORM() {
	}

	public static ORM create() {
		return new ORM();
	}

	/** The type of an entity, or of an entry with "entity.entry". */
	public IDataEntityType getDataEntityType(String entityName) {
		int dot = entityName.indexOf('.');
		if (dot < 0) {
			return EntityMetadataCache.getDataEntityType(entityName);
		}
		DynamicObjectType main = EntityMetadataCache.getDataEntityType(entityName.substring(0, dot));
		IDataEntityProperty p = main.getProperties().get(entityName.substring(dot + 1));
		if (!(p instanceof DynamicCollectionProperty)) {
			throw new IllegalArgumentException("entity " + main.getName() + " has no entry " + entityName.substring(dot + 1));
		}
		return ((DynamicCollectionProperty) p).getItemType();
	}

	/** A new object (pk 0 or empty, entries empty) of an entity or an entry ("entity.entry"). */
	public DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(getDataEntityType(entityName));
	}

	private static DynamicObjectType mainType(String entityName) {
		return EntityMetadataCache.getDataEntityType(entityName);
	}

	private static List<Object> queryPks(DynamicObjectType type, QFilter[] filters, int limit) {
		FilterSql fs = new FilterSql();
		String a = fs.nextAlias();
		String pk = type.getPrimaryKey().getAlias();
		String where = fs.where(type, a, filters);
		String sql = (limit > 0 ? "select top " + limit + " " : "select ") + a + "." + pk + " from " + type.getAlias() + " " + a
				+ (where == null ? "" : " where " + where) + " order by " + a + "." + pk;
		return DB.query(DBRoute.of(type.getDBRouteKey()), sql, fs.getParams().toArray(), rs -> {
			List<Object> list = new ArrayList<>();
			while (rs.next()) {
				Object v = rs.getObject(1);
				list.add(v instanceof String ? ((String) v).trim() : v);
			}
			return list;
		});
	}

	/** The objects matching the filters, in pk order. */
	public DynamicObjectCollection query(String entityName, QFilter[] filters) {
		DynamicObjectType type = mainType(entityName);
		List<Object> pks = queryPks(type, filters, 0);
		DynamicObjectCollection ret = new DynamicObjectCollection();
		for (DynamicObject o : EntityStore.load(type, pks.toArray())) {
			ret.add(o);
		}
		return ret;
	}

	/** The first object (lowest pk) matching the filters, or null. */
	public DynamicObject queryOne(String entityName, QFilter[] filters) {
		DynamicObjectType type = mainType(entityName);
		List<Object> pks = queryPks(type, filters, 1);
		return pks.isEmpty() ? null : BusinessDataReader.loadSingle(pks.get(0), type);
	}

	public int count(String algoKey, String entityName, QFilter[] filters) {
		DynamicObjectType type = mainType(entityName);
		FilterSql fs = new FilterSql();
		String a = fs.nextAlias();
		String where = fs.where(type, a, filters);
		String sql = "select count(*) from " + type.getAlias() + " " + a + (where == null ? "" : " where " + where);
		return DB.query(DBRoute.of(type.getDBRouteKey()), sql, fs.getParams().toArray(), rs -> rs.next() ? rs.getInt(1) : 0);
	}

	public boolean exists(String entityName, QFilter[] filters) {
		DynamicObjectType type = mainType(entityName);
		return !queryPks(type, filters, 1).isEmpty();
	}

	/**
	 * Rows of the selected fields ("a, b as c, ref.prop"; a localestring gives its main-column text,
	 * a basedata property its pk, "ref.prop" a column of the referenced row on the same database).
	 */
	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
		return queryDataSet(algoKey, entityName, selectFields, filters, null, -1);
	}

	/**
	 * As above, ordered by "prop [asc|desc], ..." (null: by pk) and at most top rows (top &lt;= 0:
	 * all).
	 */
	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
		DynamicObjectType type = mainType(entityName);
		FilterSql fs = new FilterSql();
		String a = fs.nextAlias();
		List<String> names = new ArrayList<>();
		List<String> exprs = new ArrayList<>();
		for (String item : selectFields.split(",")) {
			String field = item.trim();
			if (field.isEmpty()) {
				continue;
			}
			String label = field;
			String[] parts = field.split("\\s+");
			if (parts.length == 3 && "as".equalsIgnoreCase(parts[1])) {
				field = parts[0];
				label = parts[2];
			} else if (parts.length == 2) {
				field = parts[0];
				label = parts[1];
			}
			exprs.add(selectExpr(fs, type, a, field));
			names.add(label);
		}
		if (exprs.isEmpty()) {
			throw new IllegalArgumentException("no fields selected from " + entityName);
		}
		List<Object> selectParams = new ArrayList<>(fs.getParams());
		fs.getParams().clear();
		String where = fs.where(type, a, filters);
		selectParams.addAll(fs.getParams());
		List<String> orders = new ArrayList<>();
		if (orderBys != null) {
			for (String item : orderBys.split(",")) {
				String[] parts = item.trim().split("\\s+");
				if (parts[0].isEmpty()) {
					continue;
				}
				String dir = parts.length > 1 ? parts[1].toLowerCase() : "asc";
				if (parts.length > 2 || (!"asc".equals(dir) && !"desc".equals(dir))) {
					throw new IllegalArgumentException("bad order by: " + item);
				}
				String expr = selectExpr(fs, type, a, parts[0]);
				orders.add(expr + " " + dir);
			}
		}
		if (orders.isEmpty()) {
			orders.add(a + "." + type.getPrimaryKey().getAlias());
		}
		String sql = (top > 0 ? "select top " + top + " " : "select ") + String.join(",", exprs) + " from " + type.getAlias() + " " + a
				+ (where == null ? "" : " where " + where) + " order by " + String.join(",", orders);
		final int n = exprs.size();
		List<Object[]> rows = DB.query(DBRoute.of(type.getDBRouteKey()), sql, selectParams.toArray(), rs -> {
			List<Object[]> list = new ArrayList<>();
			while (rs.next()) {
				Object[] r = new Object[n];
				for (int i = 0; i < n; i++) {
					r[i] = rs.getObject(i + 1);
				}
				list.add(r);
			}
			return list;
		});
		return new MemoryDataSet(names.toArray(new String[0]), rows);
	}

	private static String selectExpr(FilterSql fs, DynamicObjectType type, String alias, String field) {
		int dot = field.indexOf('.');
		String first = dot < 0 ? field : field.substring(0, dot);
		IDataEntityProperty p = type.getProperties().get(first);
		if (p == null || p instanceof DynamicCollectionProperty) {
			throw new IllegalArgumentException("entity " + type.getName() + " has no selectable property " + first);
		}
		String col = fs.columnExpr(type, alias, (DynamicProperty) p);
		if (dot < 0 || "id".equalsIgnoreCase(field.substring(dot + 1))) {
			return col;
		}
		if (!(p instanceof DynamicComplexProperty)) {
			throw new IllegalArgumentException("property " + first + " of " + type.getName() + " is not a reference");
		}
		DynamicObjectType ref = EntityStore.dynamicType(((DynamicComplexProperty) p).getComplexType());
		if (!DBRoute.of(ref.getDBRouteKey()).getPhysicalKey().equals(DBRoute.of(type.getDBRouteKey()).getPhysicalKey())) {
			throw new UnsupportedOperationException("select of " + field + ": " + ref.getName() + " is on another database");
		}
		IDataEntityProperty rp = ref.getProperties().get(field.substring(dot + 1));
		if (rp == null || rp instanceof DynamicCollectionProperty) {
			throw new IllegalArgumentException("entity " + ref.getName() + " has no selectable property " + field.substring(dot + 1));
		}
		String ra = fs.nextAlias();
		return "(select " + fs.columnExpr(ref, ra, (DynamicProperty) rp) + " from " + ref.getAlias() + " " + ra + " where " + ra + "."
				+ ref.getPrimaryKey().getAlias() + " = " + col + ")";
	}

}
