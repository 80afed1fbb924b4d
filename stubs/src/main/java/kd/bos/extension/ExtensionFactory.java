// Stand-in for the host platform's ExtensionFactory: implementations of an interface by type code, from classpath resource extension/<interface>.properties.
package kd.bos.extension;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class ExtensionFactory<T> {

	private static final Map<Class<?>, ExtensionFactory<?>> factories = new ConcurrentHashMap<>();

	private final Class<T> type;
	private final Properties registry = new Properties();
	private final Map<String, T> singletons = new ConcurrentHashMap<>();

	private ExtensionFactory(Class<T> type) {
		this.type = type;
		String resource = "extension/" + type.getName() + ".properties";
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl == null) {
			cl = ExtensionFactory.class.getClassLoader();
		}
		try (InputStream in = cl.getResourceAsStream(resource)) {
			if (in != null) {
				registry.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + resource, e);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
		return (ExtensionFactory<T>) factories.computeIfAbsent(type, t -> new ExtensionFactory<>(t));
	}

	/**
	 * The implementation registered for the type code, or null when there is none. With singleton
	 * true one shared instance per code is given, otherwise a new one.
	 */
	public T getExtension(String typeCode, boolean singleton) {
		if (typeCode == null) {
			return null;
		}
		String className = registry.getProperty(typeCode);
		if (className == null) {
			className = registry.getProperty(typeCode.toLowerCase(java.util.Locale.ENGLISH));
		}
		if (className == null) {
			return null;
		}
		String cn = className.trim();
		if (singleton) {
			return singletons.computeIfAbsent(typeCode, k -> newInstance(cn));
		}
		return newInstance(cn);
	}

	private T newInstance(String className) {
		try {
			return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create extension " + className + " of " + type.getName(), e);
		}
	}
}
