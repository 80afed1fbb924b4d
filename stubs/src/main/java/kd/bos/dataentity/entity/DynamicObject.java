// Stand-in for the host platform's dynamic object: a map over its type's properties, with typed getters and basedata references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.BusinessDataReader;

/**
 * Values are kept per property name. A basedata property keeps what was set (a pk or a
 * DynamicObject); reading it gives the referenced object, loaded from its table on first read
 * (null when the pk is empty or no row has it). "{@code <basedata>_id}" reads the pk.
 */
public class DynamicObject extends DataEntityBase {

	private final DynamicObjectType type;

	private final Map<String, Object> values = new LinkedHashMap<>();

	public DynamicObject(IDataEntityType type) {
		if (!(type instanceof DynamicObjectType)) {
			throw new IllegalArgumentException("not a dynamic object type: " + type);
		}
		this.type = (DynamicObjectType) type;
		for (DynamicProperty p : this.type.getColumnProperties()) {
			if (p instanceof DynamicSimpleProperty) {
				values.put(p.getName(), ((DynamicSimpleProperty) p).getDefaultValue());
			}
		}
		for (DynamicCollectionProperty p : this.type.getEntryProperties()) {
			values.put(p.getName(), new DynamicObjectCollection());
		}
	}

	@Override
	public IDataEntityType getDataEntityType() {
		return type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	@Override
	public Object getPkValue() {
		return type.getPrimaryKey() == null ? null : values.get(type.getPrimaryKey().getName());
	}

	public boolean containsProperty(String name) {
		return type.getProperties().get(name) != null;
	}

	private IDataEntityProperty property(String name) {
		IDataEntityProperty p = type.getProperties().get(name);
		if (p == null) {
			throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
		}
		return p;
	}

	public Object get(String name) {
		IDataEntityProperty p = type.getProperties().get(name);
		if (p == null && name != null && name.endsWith("_id")) {
			IDataEntityProperty ref = type.getProperties().get(name.substring(0, name.length() - 3));
			if (ref instanceof DynamicComplexProperty) {
				return getRefPk(ref.getName());
			}
		}
		if (p == null) {
			property(name);
		}
		if (p instanceof DynamicComplexProperty) {
			return resolveRef((DynamicComplexProperty) p);
		}
		return values.get(p.getName());
	}

	/** The value as stored, without resolving references (a basedata property gives what was set). */
	public Object getRaw(String name) {
		return values.get(property(name).getName());
	}

	/** The pk of a basedata property's reference, or null. */
	public Object getRefPk(String name) {
		Object v = values.get(property(name).getName());
		if (v instanceof DynamicObject) {
			return ((DynamicObject) v).getPkValue();
		}
		return v;
	}

	private DynamicObject resolveRef(DynamicComplexProperty p) {
		Object v = values.get(p.getName());
		if (v == null || v instanceof DynamicObject) {
			return (DynamicObject) v;
		}
		if (isEmptyPk(v)) {
			return null;
		}
		DynamicObject ref = BusinessDataReader.loadSingle(v, p.getComplexType());
		if (ref != null) {
			values.put(p.getName(), ref);
		}
		return ref;
	}

	public static boolean isEmptyPk(Object pk) {
		if (pk == null) {
			return true;
		}
		if (pk instanceof Number) {
			return ((Number) pk).longValue() == 0L;
		}
		return pk.toString().trim().isEmpty();
	}

	public void set(String name, Object value) {
		IDataEntityProperty p = property(name);
		if (p instanceof DynamicCollectionProperty) {
			DynamicObjectCollection col = new DynamicObjectCollection();
			if (value != null) {
				for (Object o : (Iterable<?>) value) {
					DynamicObject row = (DynamicObject) o;
					col.add(row);
				}
			}
			values.put(p.getName(), col);
		} else if (p instanceof DynamicComplexProperty) {
			values.put(p.getName(), convertRef((DynamicComplexProperty) p, value));
		} else {
			values.put(p.getName(), convert((DynamicSimpleProperty) p, value));
		}
	}

	private static Object convertRef(DynamicComplexProperty p, Object value) {
		if (value == null || value instanceof DynamicObject) {
			return value;
		}
		IDataEntityType ref = p.getComplexType();
		boolean stringPk = ref != null && ref.getPrimaryKey() != null && ref.getPrimaryKey().getPropertyType() == String.class;
		if (stringPk) {
			return value.toString();
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		String s = value.toString().trim();
		return s.isEmpty() ? 0L : Long.parseLong(s);
	}

	/** Converts a value to the property's value class (numbers, texts, dates, multi-language texts). */
	public static Object convert(DynamicSimpleProperty p, Object value) {
		switch (p.getKind()) {
			case "long":
				return value == null ? 0L : toLong(value);
			case "int":
				return value == null ? 0 : (int) toLong(value);
			case "decimal":
				if (value == null) {
					return BigDecimal.ZERO;
				}
				return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
			case "boolean":
				return toBoolean(value);
			case "datetime":
				if (value == null || value.toString().isEmpty()) {
					return null;
				}
				if (value instanceof Date) {
					return new Date(((Date) value).getTime());
				}
				if (value instanceof Number) {
					return new Date(((Number) value).longValue());
				}
				throw new IllegalArgumentException("not a date for " + p.getName() + ": " + value);
			case "localestring":
				if (value == null || value instanceof LocaleString) {
					return value == null ? new LocaleString() : value;
				}
				if (value instanceof Map) {
					LocaleString ls = new LocaleString();
					for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
						ls.setItem(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
					}
					return ls;
				}
				return new LocaleString(value.toString());
			default:
				if (value instanceof Boolean) {
					// texts hold flags as "1"/"0", like the host's char(1) columns
					return (Boolean) value ? "1" : "0";
				}
				return value == null ? null : value instanceof LocaleString ? ((LocaleString) value).getDefaultValue() : value.toString();
		}
	}

	private static long toLong(Object v) {
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? 1L : 0L;
		}
		if (v instanceof DynamicObject) {
			return toLong(((DynamicObject) v).getPkValue());
		}
		if (v instanceof Date) {
			return ((Date) v).getTime();
		}
		String s = v.toString().trim();
		return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
	}

	private static boolean toBoolean(Object v) {
		if (v == null) {
			return false;
		}
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).intValue() != 0;
		}
		String s = v.toString().trim();
		return "1".equals(s) || "true".equalsIgnoreCase(s) || "t".equalsIgnoreCase(s) || "y".equalsIgnoreCase(s);
	}

	public String getString(String name) {
		Object v = get(name);
		if (v == null || v instanceof String) {
			return (String) v;
		}
		if (v instanceof LocaleString) {
			return ((LocaleString) v).getDefaultValue();
		}
		if (v instanceof DynamicObject) {
			Object pk = ((DynamicObject) v).getPkValue();
			return pk == null ? null : pk.toString();
		}
		return v.toString();
	}

	public long getLong(String name) {
		Object v = get(name);
		return v == null ? 0L : toLong(v);
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public LocaleString getLocaleString(String name) {
		Object v = get(name);
		if (v == null || v instanceof LocaleString) {
			return (LocaleString) v;
		}
		return new LocaleString(v.toString());
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}

	@Override
	public String toString() {
		return type.getName() + values;
	}
}
