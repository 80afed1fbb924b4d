// Stand-in for the host platform's entity metadata cache: reads entity definitions (classpath entity/<number>.json) into entity types, once per number.
package kd.bos.entity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;

/**
 * Definition format: one JSON object per entity, the classpath resource
 * {@code entity/<number>.json}, with
 * <ul>
 * <li>"number" (optional; if given, it must be the file's number), "table", "route" (the DB route key),
 * "displayName" (default: the number), "log" (true: a log entity, {@link LogBillEntityType}),
 * "pk" (pk column, default "fid") and "pkType" ("string", else long);</li>
 * <li>"properties": a list of objects with "name", "column", "type" and optionally "tableGroup"
 * (the column is in the table {@code <table>_<tableGroup>}; not for localestring) and "ref". The
 * type is one of string (the default), long, int, decimal, boolean, datetime, localestring,
 * basedata (ref: the referenced entity's number), billref (ref: a linked bill's number; holds its
 * pk) and flex (ref optional);</li>
 * <li>"entries": a list of objects with "name", "table", "pk" (default "fentryid"), "pkType",
 * "parentKey" (the column holding the owner's pk, default the owner's pk column), "seq" (the
 * order column, optional) and "properties" as above.</li>
 * </ul>
 * Every type gets the pk property "id"; a type with
 * localestring properties also gets the collection "multilanguagetext" whose item type is the
 * table {@code <table>_l} (pk fpkid, join column = the owner's pk column, locale column
 * flocaleid). Entries are collection properties whose item type is joined by "parentKey" and
 * ordered by "seq" (an entry with a seq column also gets the int property "seq").
 */
public final class EntityMetadataCache {

	private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

	private EntityMetadataCache() {
	}

	public static MainEntityType getDataEntityType(String number) {
		if (number == null || number.trim().isEmpty()) {
			throw new IllegalArgumentException("entity number is empty");
		}
		MainEntityType t = CACHE.get(number);
		if (t == null) {
			t = read(number);
			MainEntityType old = CACHE.putIfAbsent(number, t);
			if (old != null) {
				t = old;
			}
		}
		return t;
	}

	private static InputStream resource(String number) {
		String path = "entity/" + number + ".json";
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		InputStream in = cl == null ? null : cl.getResourceAsStream(path);
		if (in == null) {
			in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(path);
		}
		return in;
	}

	private static MainEntityType read(String number) {
		String text;
		try (InputStream in = resource(number)) {
			if (in == null) {
				throw new IllegalArgumentException("entity " + number + " not found (no classpath resource entity/" + number + ".json)");
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			text = new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("cannot read definition of entity " + number, e);
		}
		try {
			return build(number, JSON.parseObject(text));
		} catch (RuntimeException e) {
			throw new IllegalStateException("bad definition of entity " + number + ": " + e.getMessage(), e);
		}
	}

	static MainEntityType build(String number, JSONObject def) {
		String declared = def.getString("number");
		if (declared != null && !declared.equals(number)) {
			throw new IllegalArgumentException("definition says number " + declared);
		}
		String table = required(def, "table");
		String route = required(def, "route");
		LocaleString displayName = new LocaleString(def.getString("displayName") == null ? number : def.getString("displayName"));
		MainEntityType type = def.getBooleanValue("log")
				? new LogBillEntityType(number, table, route, displayName)
				: new MainEntityType(number, table, route, displayName);
		String pk = def.getString("pk") == null ? "fid" : def.getString("pk");
		type.setPrimaryKey(new DynamicSimpleProperty("id", pk, "string".equalsIgnoreCase(def.getString("pkType")) ? "string" : "long", null));
		addProperties(type, def.getJSONArray("properties"));
		addLocaleType(type);
		JSONArray entries = def.getJSONArray("entries");
		if (entries != null) {
			for (int i = 0; i < entries.size(); i++) {
				JSONObject e = entries.getJSONObject(i);
				String name = required(e, "name");
				DynamicObjectType entry = new DynamicObjectType(name, required(e, "table"), route);
				entry.setPrimaryKey(new DynamicSimpleProperty("id", e.getString("pk") == null ? "fentryid" : e.getString("pk"),
						"string".equalsIgnoreCase(e.getString("pkType")) ? "string" : "long", null));
				String seq = e.getString("seq");
				entry.setParent(type, e.getString("parentKey") == null ? pk : e.getString("parentKey"), seq);
				addProperties(entry, e.getJSONArray("properties"));
				if (seq != null && entry.getProperties().get("seq") == null) {
					entry.addProperty(new DynamicSimpleProperty("seq", seq, "int", null));
				}
				addLocaleType(entry);
				type.addProperty(new DynamicCollectionProperty(name, "entry", entry));
			}
		}
		return type;
	}

	private static void addProperties(DynamicObjectType type, JSONArray props) {
		if (props == null) {
			return;
		}
		for (int i = 0; i < props.size(); i++) {
			JSONObject p = props.getJSONObject(i);
			String name = required(p, "name");
			String column = required(p, "column");
			String kind = p.getString("type") == null ? "string" : p.getString("type").toLowerCase();
			String group = p.getString("tableGroup");
			IDataEntityProperty prop;
			if ("basedata".equals(kind)) {
				prop = new BasedataProp(name, column, kind, group, required(p, "ref"));
			} else if ("billref".equals(kind)) {
				// a link to another bill (e.g. a child bill's source bill): holds its pk, but is no base data
				final String ref = required(p, "ref");
				prop = new DynamicComplexProperty(name, column, kind, group, null) {
					@Override
					public IDataEntityType getComplexType() {
						return getDataEntityType(ref);
					}
				};
			} else if ("flex".equals(kind)) {
				prop = new FlexProp(name, column, group, p.getString("ref"));
			} else {
				if ("localestring".equals(kind) && group != null && !group.isEmpty()) {
					throw new IllegalArgumentException("localestring " + name + " cannot be in a table group");
				}
				prop = new DynamicSimpleProperty(name, column, kind, group);
			}
			type.addProperty(prop);
		}
	}

	private static void addLocaleType(DynamicObjectType type) {
		DynamicObjectType item = null;
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) p).isLocaleString()) {
				if (item == null) {
					item = new DynamicObjectType(type.getName() + "." + DynamicLocaleProperty.NAME, type.getAlias() + "_l", type.getDBRouteKey());
					item.setPrimaryKey(new DynamicSimpleProperty("id", "fpkid", "string", null));
					item.setParent(type, type.getPrimaryKey().getAlias(), null);
					item.addProperty(new DynamicSimpleProperty("localeid", "flocaleid", "string", null));
				}
				item.addProperty(new DynamicSimpleProperty(p.getName(), p.getAlias(), "string", null));
			}
		}
		if (item != null) {
			type.addProperty(new DynamicLocaleProperty(item));
		}
	}

	private static String required(JSONObject o, String key) {
		String v = o.getString(key);
		if (v == null || v.trim().isEmpty()) {
			throw new IllegalArgumentException("missing \"" + key + "\" in " + o.toJSONString());
		}
		return v.trim();
	}
}
