// Stand-in for the host platform's xdb executor cache: a scope of cached sharding lookups, closed after use.
package kd.bos.xdb.cache;

public interface Cache extends AutoCloseable {
	@Override
	void close();
}
