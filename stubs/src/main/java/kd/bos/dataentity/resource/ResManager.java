// Stand-in for the host platform's ResManager: gives the default text of a resource, formatted with its arguments.
package kd.bos.dataentity.resource;

import kd.bos.bundle.BosRes;

public final class ResManager {

	private ResManager() {
	}

	/**
	 * The resource key and bundle are ignored and the given text comes back as is, whereas the
	 * host looks the text up by key and bundle for the current language.
	 */
	public static String loadKDString(String text, String resKey, String bundle) {
		return text;
	}

	public static String loadKDString(String text, String resKey, String bundle, Object... args) {
		return BosRes.format(text, args);
	}
}
