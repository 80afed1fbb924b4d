// Stand-in for the host platform's DB archive runtime: hands out the archive config loader that the module registers in META-INF/services.
package kd.bos.db.archive;

import java.util.Iterator;
import java.util.ServiceLoader;

public final class DBArchiveRuntime {

	private static volatile ArchiveConfigLoader loader;

	private DBArchiveRuntime() {
	}

	public static ArchiveConfigLoader getArchiveConfigLoader() {
		if (loader == null) {
			synchronized (DBArchiveRuntime.class) {
				if (loader == null) {
					Iterator<ArchiveConfigLoader> it = ServiceLoader.load(ArchiveConfigLoader.class).iterator();
					if (!it.hasNext()) {
						throw new IllegalStateException("No " + ArchiveConfigLoader.class.getName() + " is registered in META-INF/services.");
					}
					loader = it.next();
				}
			}
		}
		return loader;
	}
}
