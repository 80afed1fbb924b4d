// Stand-in for the host platform's DB archive runtime: holds the archive config loader registered by the module (default: the module's ArchiveConfigLoaderImpl, found by name).
package kd.bos.db.archive;

public final class DBArchiveRuntime {

	static final String DEFAULT_LOADER = "kd.bos.archive.repository.impl.ArchiveConfigLoaderImpl";

	private static volatile ArchiveConfigLoader loader;

	private DBArchiveRuntime() {
	}

	/** Registers the loader (null clears it, so the default is found again). */
	public static void setArchiveConfigLoader(ArchiveConfigLoader configLoader) {
		loader = configLoader;
	}

	public static ArchiveConfigLoader getArchiveConfigLoader() {
		ArchiveConfigLoader l = loader;
		if (l == null) {
			synchronized (DBArchiveRuntime.class) {
				if (loader == null) {
					try {
						loader = (ArchiveConfigLoader) Class.forName(DEFAULT_LOADER).getConstructor().newInstance();
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException("no archive config loader registered and " + DEFAULT_LOADER + " not usable", e);
					}
				}
				l = loader;
			}
		}
		return l;
	}
}
