// Stand-in for the host platform's DB archive runtime: hands out the archive config loader, the module's ArchiveConfigLoaderImpl found by name.
package kd.bos.db.archive;

public final class DBArchiveRuntime {

	static final String DEFAULT_LOADER = "kd.bos.archive.repository.impl.ArchiveConfigLoaderImpl";

	private static volatile ArchiveConfigLoader loader;

	private DBArchiveRuntime() {
	}

	public static ArchiveConfigLoader getArchiveConfigLoader() {
		if (loader == null) {
			synchronized (DBArchiveRuntime.class) {
				if (loader == null) {
					try {
						loader = (ArchiveConfigLoader) Class.forName(DEFAULT_LOADER).getConstructor().newInstance();
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException(DEFAULT_LOADER + " not usable", e);
					}
				}
			}
		}
		return loader;
	}
}
