// Stand-in for the host platform's simple dynamic property: a value held in one column (multi-language texts too).
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {

	public DynamicSimpleProperty(String name, String alias, String kind, String tableGroup) {
		super(name, alias, kind, classOf(kind), tableGroup);
	}

	public boolean isLocaleString() {
		return "localestring".equals(getKind());
	}

	/** The value a new object holds. */
	public Object getDefaultValue() {
		switch (getKind()) {
			case "long":
				return 0L;
			case "int":
				return 0;
			case "decimal":
				return BigDecimal.ZERO;
			case "boolean":
				return Boolean.FALSE;
			case "string":
				return "";
			case "localestring":
				return new LocaleString();
			default:
				return null;
		}
	}

	public static Class<?> classOf(String kind) {
		switch (kind) {
			case "string":
				return String.class;
			case "long":
				return Long.class;
			case "int":
				return Integer.class;
			case "decimal":
				return BigDecimal.class;
			case "boolean":
				return Boolean.class;
			case "datetime":
				return Date.class;
			case "localestring":
				return LocaleString.class;
			default:
				throw new IllegalArgumentException("unknown property type " + kind);
		}
	}
}
