// Stand-in for the host platform's serialization helper: JSON text to an object of a given class (fastjson).
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public final class SerializationUtils {

	private SerializationUtils() {
	}

	public static <T> T fromJsonString(String json, Class<T> type) {
		if (json == null || json.trim().isEmpty()) {
			return null;
		}
		return JSON.parseObject(json, type);
	}
}
