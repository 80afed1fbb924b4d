// Stand-in for the host platform's entity persistence: reads and writes an entity's rows (main table, table groups, <table>_l, entries) through DB on the entity's route.
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

/**
 * Row layout: the main table holds the pk and every property without a table group (a
 * localestring property: its value in the current locale, else GLang, else any); a table group g
 * lives in {@code <table>_g} keyed by the same pk column; multi-language rows in
 * {@code <table>_l (fpkid, <owner pk column>, flocaleid, <columns>)}, one per locale but GLang
 * (read back, the main column gives the GLang item); entry rows in their table with the parent
 * pk in parentKey and 1, 2, ... in seq. Saving an existing object rewrites its group, locale and
 * entry rows.
 */
public final class EntityStore {

	static final int CHUNK = 500;

	private EntityStore() {
	}

	public static DynamicObjectType dynamicType(IDataEntityType dt) {
		if (!(dt instanceof DynamicObjectType)) {
			throw new IllegalArgumentException("not an entity type of the ORM: " + dt);
		}
		return (DynamicObjectType) dt;
	}

	// ------------------------------------------------------------------ reading

	/** The objects of the pks that have rows, in the order of the pks. */
	public static List<DynamicObject> load(DynamicObjectType type, Object[] pks) {
		List<Object> keys = new ArrayList<>();
		Set<Object> seen = new LinkedHashSet<>();
		if (pks != null) {
			for (Object pk : pks) {
				Object k = normalizePk(type, pk);
				if (k != null && seen.add(k)) {
					keys.add(k);
				}
			}
		}
		Map<Object, DynamicObject> byPk = new HashMap<>();
		for (DynamicObject o : readRows(type, type.getPrimaryKey().getAlias(), keys, null)) {
			byPk.put(o.getPkValue(), o);
		}
		List<DynamicObject> ret = new ArrayList<>();
		for (Object k : keys) {
			DynamicObject o = byPk.get(k);
			if (o != null) {
				ret.add(o);
			}
		}
		return ret;
	}

	/** The pk in the value class of the type's pk, or null when empty. */
	public static Object normalizePk(DynamicObjectType type, Object pk) {
		if (pk instanceof DynamicObject) {
			pk = ((DynamicObject) pk).getPkValue();
		}
		if (DynamicObject.isEmptyPk(pk)) {
			return null;
		}
		return DynamicObject.convert(type.getPrimaryKeyProperty(), pk);
	}

	private static List<DynamicObject> readRows(DynamicObjectType type, String keyColumn, List<Object> keys,
			Map<DynamicObject, Object> joinValues) {
		List<DynamicObject> rows = new ArrayList<>();
		if (keys.isEmpty()) {
			return rows;
		}
		String route = type.getDBRouteKey();
		String table = type.getAlias();
		String pkCol = type.getPrimaryKey().getAlias();
		List<DynamicProperty> mainProps = new ArrayList<>();
		Map<String, List<DynamicProperty>> groups = new LinkedHashMap<>();
		for (DynamicProperty p : type.getColumnProperties()) {
			if (p == type.getPrimaryKey()) {
				continue;
			}
			String g = p.getTableGroup();
			if (g.isEmpty()) {
				mainProps.add(p);
			} else {
				groups.computeIfAbsent(g, x -> new ArrayList<>()).add(p);
			}
		}
		boolean withJoin = joinValues != null;
		StringBuilder select = new StringBuilder("select ").append(pkCol);
		for (DynamicProperty p : mainProps) {
			select.append(',').append(p.getAlias());
		}
		if (withJoin) {
			select.append(',').append(type.getJoinColumn());
		}
		select.append(" from ").append(table).append(" where ");
		String order = " order by " + (type.getSeqColumn() != null ? type.getSeqColumn() + "," : "") + pkCol;
		Integer keyType = ColumnTypes.typeOf(route, table, keyColumn);
		for (List<Object> chunk : chunks(keys)) {
			StringBuilder sql = new StringBuilder(select).append(in(keyColumn, chunk.size())).append(order);
			List<Object[]> raw = DB.query(DBRoute.of(route), sql.toString(), dbValues(keyType, chunk), rs -> {
				List<Object[]> list = new ArrayList<>();
				int n = 1 + mainProps.size() + (withJoin ? 1 : 0);
				while (rs.next()) {
					Object[] r = new Object[n];
					for (int i = 0; i < n; i++) {
						r[i] = rs.getObject(i + 1);
					}
					list.add(r);
				}
				return list;
			});
			for (Object[] r : raw) {
				DynamicObject o = new DynamicObject(type);
				o.set("id", trimPk(r[0]));
				for (int i = 0; i < mainProps.size(); i++) {
					setLoaded(o, mainProps.get(i), r[i + 1]);
				}
				if (withJoin) {
					joinValues.put(o, r[r.length - 1]);
				}
				rows.add(o);
			}
		}
		if (rows.isEmpty()) {
			return rows;
		}
		Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
		for (DynamicObject o : rows) {
			byPk.put(o.getPkValue(), o);
		}
		List<Object> pks = new ArrayList<>(byPk.keySet());
		for (Map.Entry<String, List<DynamicProperty>> g : groups.entrySet()) {
			readGroup(type, g.getKey(), g.getValue(), byPk, pks);
		}
		DynamicLocaleProperty lp = type.getLocaleProperty();
		if (lp != null) {
			readLocale(type, lp.getDynamicItemType(), byPk, pks);
		}
		for (DynamicCollectionProperty ep : type.getEntryProperties()) {
			DynamicObjectType et = ep.getDynamicItemType();
			Map<DynamicObject, Object> parents = new HashMap<>();
			List<DynamicObject> entryRows = readRows(et, et.getJoinColumn(), pks, parents);
			for (DynamicObject e : entryRows) {
				DynamicObject owner = byPk.get(normalizePk(type, trimPk(parents.get(e))));
				if (owner != null) {
					owner.getDynamicObjectCollection(ep.getName()).add(e);
				}
			}
		}
		return rows;
	}

	private static Object trimPk(Object v) {
		return v instanceof String ? ((String) v).trim() : v;
	}

	private static void setLoaded(DynamicObject o, DynamicProperty p, Object v) {
		if (p instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) p).isLocaleString()) {
			LocaleString ls = new LocaleString();
			if (v != null && !v.toString().trim().isEmpty()) {
				ls.setItem(LocaleString.GLANG, v.toString());
			}
			o.set(p.getName(), ls);
		} else if (p instanceof DynamicComplexProperty) {
			o.set(p.getName(), trimPk(v));
		} else if (v instanceof String && "string".equals(p.getKind()) && ((String) v).trim().isEmpty()) {
			o.set(p.getName(), "");
		} else {
			o.set(p.getName(), v);
		}
	}

	private static void readGroup(DynamicObjectType type, String group, List<DynamicProperty> props, Map<Object, DynamicObject> byPk,
			List<Object> pks) {
		String route = type.getDBRouteKey();
		String table = type.getAlias() + "_" + group;
		String pkCol = type.getPrimaryKey().getAlias();
		StringBuilder select = new StringBuilder("select ").append(pkCol);
		for (DynamicProperty p : props) {
			select.append(',').append(p.getAlias());
		}
		select.append(" from ").append(table).append(" where ");
		Integer keyType = ColumnTypes.typeOf(route, table, pkCol);
		for (List<Object> chunk : chunks(pks)) {
			List<Object[]> raw = DB.query(DBRoute.of(route), select + in(pkCol, chunk.size()), dbValues(keyType, chunk), rs -> {
				List<Object[]> list = new ArrayList<>();
				while (rs.next()) {
					Object[] r = new Object[props.size() + 1];
					for (int i = 0; i < r.length; i++) {
						r[i] = rs.getObject(i + 1);
					}
					list.add(r);
				}
				return list;
			});
			for (Object[] r : raw) {
				DynamicObject o = byPk.get(normalizePk(type, trimPk(r[0])));
				if (o != null) {
					for (int i = 0; i < props.size(); i++) {
						setLoaded(o, props.get(i), r[i + 1]);
					}
				}
			}
		}
	}

	private static List<DynamicSimpleProperty> localeColumns(DynamicObjectType item) {
		List<DynamicSimpleProperty> ret = new ArrayList<>();
		for (DynamicProperty p : item.getColumnProperties()) {
			if (p != item.getPrimaryKey() && !"localeid".equals(p.getName())) {
				ret.add((DynamicSimpleProperty) p);
			}
		}
		return ret;
	}

	private static void readLocale(DynamicObjectType type, DynamicObjectType item, Map<Object, DynamicObject> byPk, List<Object> pks) {
		String route = item.getDBRouteKey();
		String join = item.getJoinColumn();
		List<DynamicSimpleProperty> cols = localeColumns(item);
		StringBuilder select = new StringBuilder("select ").append(join).append(",flocaleid");
		for (DynamicSimpleProperty p : cols) {
			select.append(',').append(p.getAlias());
		}
		select.append(" from ").append(item.getAlias()).append(" where ");
		Integer keyType = ColumnTypes.typeOf(route, item.getAlias(), join);
		for (List<Object> chunk : chunks(pks)) {
			List<Object[]> raw = DB.query(DBRoute.of(route), select + in(join, chunk.size()), dbValues(keyType, chunk), rs -> {
				List<Object[]> list = new ArrayList<>();
				while (rs.next()) {
					Object[] r = new Object[cols.size() + 2];
					for (int i = 0; i < r.length; i++) {
						r[i] = rs.getObject(i + 1);
					}
					list.add(r);
				}
				return list;
			});
			for (Object[] r : raw) {
				DynamicObject o = byPk.get(normalizePk(type, trimPk(r[0])));
				if (o == null || r[1] == null) {
					continue;
				}
				String locale = r[1].toString().trim();
				for (int i = 0; i < cols.size(); i++) {
					Object v = r[i + 2];
					if (v != null) {
						LocaleString ls = o.getLocaleString(cols.get(i).getName());
						ls.setItem(locale, v.toString());
					}
				}
			}
		}
	}

	// ------------------------------------------------------------------ writing

	/** Inserts new objects and rewrites existing ones (a new object without pk gets one). */
	public static void save(DynamicObjectType type, Object[] objects) {
		for (Object x : objects) {
			DynamicObject o = (DynamicObject) x;
			checkType(type, o);
			ensurePk(o);
			if (exists(type, o.getPkValue())) {
				rewrite(type, o);
			} else {
				insert(type, o, null);
			}
		}
	}

	/** Rewrites existing objects; an object without a row fails. */
	public static void update(DynamicObjectType type, Object[] objects) {
		for (Object x : objects) {
			DynamicObject o = (DynamicObject) x;
			checkType(type, o);
			if (DynamicObject.isEmptyPk(o.getPkValue()) || !exists(type, o.getPkValue())) {
				throw new IllegalStateException("cannot update " + type.getName() + " " + o.getPkValue() + ": no such row");
			}
			rewrite(type, o);
		}
	}

	/** Deletes the objects of the pks with their group, locale and entry rows. */
	public static void delete(DynamicObjectType type, Object[] pks) {
		List<Object> keys = new ArrayList<>();
		if (pks != null) {
			for (Object pk : pks) {
				Object k = normalizePk(type, pk);
				if (k != null) {
					keys.add(k);
				}
			}
		}
		deleteRows(type, keys);
	}

	private static void checkType(DynamicObjectType type, DynamicObject o) {
		if (o == null) {
			throw new IllegalArgumentException("null data entity");
		}
		if (o.getDataEntityType() != type && !o.getDataEntityType().getName().equals(type.getName())) {
			throw new IllegalArgumentException("object of " + o.getDataEntityType().getName() + " given for " + type.getName());
		}
	}

	private static void ensurePk(DynamicObject o) {
		if (DynamicObject.isEmptyPk(o.getPkValue())) {
			o.set("id", o.getDynamicObjectType().isPkString() ? ID.genStringId() : ID.genLongId());
		}
	}

	public static boolean exists(DynamicObjectType type, Object pk) {
		Object k = normalizePk(type, pk);
		if (k == null) {
			return false;
		}
		String route = type.getDBRouteKey();
		String pkCol = type.getPrimaryKey().getAlias();
		Integer t = ColumnTypes.typeOf(route, type.getAlias(), pkCol);
		return DB.query(DBRoute.of(route), "select count(*) from " + type.getAlias() + " where " + pkCol + " = ?",
				new Object[] { ColumnTypes.toDb(t, k) }, rs -> rs.next() && rs.getLong(1) > 0);
	}

	private static Object columnValue(DynamicObject o, DynamicProperty p) {
		if (p instanceof DynamicComplexProperty) {
			Object pk = o.getRefPk(p.getName());
			if (DynamicObject.isEmptyPk(pk)) {
				return pk instanceof String || (pk == null && isStringRef((DynamicComplexProperty) p)) ? " " : 0L;
			}
			return pk;
		}
		Object v = o.getRaw(p.getName());
		if (v instanceof LocaleString) {
			v = ((LocaleString) v).getDefaultValue();
		}
		return v;
	}

	private static boolean isStringRef(DynamicComplexProperty p) {
		IDataEntityType ref = p.getComplexType();
		return ref != null && ref.getPrimaryKey() != null && ref.getPrimaryKey().getPropertyType() == String.class;
	}

	private static void insert(DynamicObjectType type, DynamicObject o, Object parentPk) {
		String route = type.getDBRouteKey();
		String table = type.getAlias();
		List<String> cols = new ArrayList<>();
		List<Object> vals = new ArrayList<>();
		Map<String, List<DynamicProperty>> groups = new LinkedHashMap<>();
		for (DynamicProperty p : type.getColumnProperties()) {
			if (p.getTableGroup().isEmpty()) {
				cols.add(p.getAlias());
				vals.add(ColumnTypes.forColumn(route, table, p.getAlias(), columnValue(o, p)));
			} else {
				groups.computeIfAbsent(p.getTableGroup(), x -> new ArrayList<>()).add(p);
			}
		}
		if (type.getParent() != null && parentPk != null && !cols.contains(type.getJoinColumn())) {
			cols.add(type.getJoinColumn());
			vals.add(ColumnTypes.forColumn(route, table, type.getJoinColumn(), parentPk));
		}
		execInsert(route, table, cols, vals);
		writeSideRows(type, o, groups);
	}

	private static void execInsert(String route, String table, List<String> cols, List<Object> vals) {
		StringBuilder sql = new StringBuilder("insert into ").append(table).append(" (").append(String.join(",", cols)).append(") values (");
		for (int i = 0; i < cols.size(); i++) {
			sql.append(i == 0 ? "?" : ",?");
		}
		sql.append(')');
		DB.execute(DBRoute.of(route), sql.toString(), vals.toArray());
	}

	private static void rewrite(DynamicObjectType type, DynamicObject o) {
		String route = type.getDBRouteKey();
		String table = type.getAlias();
		String pkCol = type.getPrimaryKey().getAlias();
		List<String> sets = new ArrayList<>();
		List<Object> vals = new ArrayList<>();
		Map<String, List<DynamicProperty>> groups = new LinkedHashMap<>();
		for (DynamicProperty p : type.getColumnProperties()) {
			if (p == type.getPrimaryKey()) {
				continue;
			}
			if (p.getTableGroup().isEmpty()) {
				sets.add(p.getAlias() + " = ?");
				vals.add(ColumnTypes.forColumn(route, table, p.getAlias(), columnValue(o, p)));
			} else {
				groups.computeIfAbsent(p.getTableGroup(), x -> new ArrayList<>()).add(p);
			}
		}
		Object pk = o.getPkValue();
		Object dbPk = ColumnTypes.toDb(ColumnTypes.require(route, table, pkCol), pk);
		if (!sets.isEmpty()) {
			vals.add(dbPk);
			DB.execute(DBRoute.of(route), "update " + table + " set " + String.join(",", sets) + " where " + pkCol + " = ?", vals.toArray());
		}
		List<Object> one = new ArrayList<>();
		one.add(pk);
		deleteSideRows(type, one);
		writeSideRows(type, o, groups);
	}

	/** Group, locale and entry rows of an object whose main row is written. */
	private static void writeSideRows(DynamicObjectType type, DynamicObject o, Map<String, List<DynamicProperty>> groups) {
		String route = type.getDBRouteKey();
		String pkCol = type.getPrimaryKey().getAlias();
		Object pk = o.getPkValue();
		for (Map.Entry<String, List<DynamicProperty>> g : groups.entrySet()) {
			String gt = type.getAlias() + "_" + g.getKey();
			List<String> cols = new ArrayList<>();
			List<Object> vals = new ArrayList<>();
			cols.add(pkCol);
			vals.add(ColumnTypes.forColumn(route, gt, pkCol, pk));
			for (DynamicProperty p : g.getValue()) {
				cols.add(p.getAlias());
				vals.add(ColumnTypes.forColumn(route, gt, p.getAlias(), columnValue(o, p)));
			}
			execInsert(route, gt, cols, vals);
		}
		DynamicLocaleProperty lp = type.getLocaleProperty();
		if (lp != null) {
			writeLocale(type, lp.getDynamicItemType(), o);
		}
		for (DynamicCollectionProperty ep : type.getEntryProperties()) {
			DynamicObjectType et = ep.getDynamicItemType();
			DynamicObjectCollection rows = o.getDynamicObjectCollection(ep.getName());
			int seq = 0;
			for (DynamicObject e : rows) {
				seq++;
				if (et.getSeqColumn() != null && e.containsProperty("seq")) {
					e.set("seq", seq);
				}
				ensurePk(e);
				insert(et, e, pk);
			}
		}
	}

	private static void writeLocale(DynamicObjectType type, DynamicObjectType item, DynamicObject o) {
		List<DynamicSimpleProperty> cols = localeColumns(item);
		Set<String> locales = new LinkedHashSet<>();
		for (DynamicSimpleProperty c : cols) {
			LocaleString ls = o.getLocaleString(c.getName());
			if (ls != null) {
				locales.addAll(ls.getItems().keySet());
			}
		}
		locales.remove(LocaleString.GLANG);
		if (locales.isEmpty()) {
			return;
		}
		String route = item.getDBRouteKey();
		String table = item.getAlias();
		List<String> names = new ArrayList<>();
		names.add("fpkid");
		names.add(item.getJoinColumn());
		names.add("flocaleid");
		for (DynamicSimpleProperty c : cols) {
			names.add(c.getAlias());
		}
		StringBuilder sql = new StringBuilder("insert into ").append(table).append(" (").append(String.join(",", names)).append(") values (");
		for (int i = 0; i < names.size(); i++) {
			sql.append(i == 0 ? "?" : ",?");
		}
		sql.append(')');
		List<Object[]> batch = new ArrayList<>();
		for (String locale : locales) {
			Object[] r = new Object[names.size()];
			r[0] = ColumnTypes.forColumn(route, table, names.get(0), ID.genStringId());
			r[1] = ColumnTypes.forColumn(route, table, names.get(1), o.getPkValue());
			r[2] = ColumnTypes.forColumn(route, table, names.get(2), locale);
			for (int i = 0; i < cols.size(); i++) {
				LocaleString ls = o.getLocaleString(cols.get(i).getName());
				r[i + 3] = ColumnTypes.forColumn(route, table, names.get(i + 3), ls == null ? null : ls.getItem(locale));
			}
			batch.add(r);
		}
		DB.executeBatch(DBRoute.of(route), sql.toString(), batch);
	}

	/** Deletes group, locale and entry rows of owners (the main rows stay). */
	private static void deleteSideRows(DynamicObjectType type, List<Object> pks) {
		if (pks.isEmpty()) {
			return;
		}
		String route = type.getDBRouteKey();
		String pkCol = type.getPrimaryKey().getAlias();
		Set<String> groups = new LinkedHashSet<>();
		for (DynamicProperty p : type.getColumnProperties()) {
			if (!p.getTableGroup().isEmpty()) {
				groups.add(p.getTableGroup());
			}
		}
		for (String g : groups) {
			deleteIn(route, type.getAlias() + "_" + g, pkCol, pks);
		}
		DynamicLocaleProperty lp = type.getLocaleProperty();
		if (lp != null) {
			DynamicObjectType item = lp.getDynamicItemType();
			deleteIn(route, item.getAlias(), item.getJoinColumn(), pks);
		}
		for (DynamicCollectionProperty ep : type.getEntryProperties()) {
			DynamicObjectType et = ep.getDynamicItemType();
			List<Object> entryPks = selectIn(et, et.getPrimaryKey().getAlias(), et.getJoinColumn(), pks);
			deleteRows(et, entryPks);
		}
	}

	private static void deleteRows(DynamicObjectType type, List<Object> pks) {
		if (pks.isEmpty()) {
			return;
		}
		deleteSideRows(type, pks);
		deleteIn(type.getDBRouteKey(), type.getAlias(), type.getPrimaryKey().getAlias(), pks);
	}

	private static List<Object> selectIn(DynamicObjectType type, String column, String keyColumn, List<Object> keys) {
		String route = type.getDBRouteKey();
		Integer keyType = ColumnTypes.typeOf(route, type.getAlias(), keyColumn);
		List<Object> ret = new ArrayList<>();
		for (List<Object> chunk : chunks(keys)) {
			ret.addAll(DB.query(DBRoute.of(route), "select " + column + " from " + type.getAlias() + " where " + in(keyColumn, chunk.size()),
					dbValues(keyType, chunk), rs -> {
						List<Object> list = new ArrayList<>();
						while (rs.next()) {
							list.add(trimPk(rs.getObject(1)));
						}
						return list;
					}));
		}
		return ret;
	}

	private static void deleteIn(String route, String table, String column, List<Object> keys) {
		Integer keyType = ColumnTypes.require(route, table, column);
		for (List<Object> chunk : chunks(keys)) {
			DB.execute(DBRoute.of(route), "delete from " + table + " where " + in(column, chunk.size()), dbValues(keyType, chunk));
		}
	}

	// ------------------------------------------------------------------ helpers

	static String in(String column, int n) {
		StringBuilder sb = new StringBuilder(column).append(" in (");
		for (int i = 0; i < n; i++) {
			sb.append(i == 0 ? "?" : ",?");
		}
		return sb.append(')').toString();
	}

	static Object[] dbValues(Integer sqlType, Collection<Object> values) {
		Object[] ret = new Object[values.size()];
		int i = 0;
		for (Object v : values) {
			ret[i++] = ColumnTypes.toDb(sqlType, v);
		}
		return ret;
	}

	static List<List<Object>> chunks(List<Object> keys) {
		List<List<Object>> ret = new ArrayList<>();
		for (int i = 0; i < keys.size(); i += CHUNK) {
			ret.add(keys.subList(i, Math.min(keys.size(), i + CHUNK)));
		}
		return ret;
	}
}
