// Stand-in for the host platform's MultiLangEnumBridge: a multi-language enum text, here its default text.
package kd.bos.bundle.util;

import java.io.Serializable;

public class MultiLangEnumBridge implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String description;
	private final String resourceID;
	private final String systemType;

	public MultiLangEnumBridge(String description, String resourceID, String systemType) {
		this.description = description;
		this.resourceID = resourceID;
		this.systemType = systemType;
	}

	/**
	 * Always the default text, not a localised one.
	 */
	public String loadKDString() {
		return description;
	}

	@Override
	public String toString() {
		return description;
	}
}
