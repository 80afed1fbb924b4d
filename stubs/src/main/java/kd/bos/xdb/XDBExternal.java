// Stand-in for the host platform's XDBExternal: a scope that turns sharding off; sharding is always off here.
package kd.bos.xdb;

public class XDBExternal implements AutoCloseable {

	private XDBExternal() {
	}

	public static XDBExternal notSupportedAlways(String reason) {
		return new XDBExternal();
	}

	@Override
	public void close() {
		// nothing was switched, nothing to restore
	}
}
