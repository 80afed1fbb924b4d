/*
 * Passes archive results between nodes through a watched configuration value.
 * fireArchiveResultNotify encodes a result with currentKey and publishes it through fireLimit.
 * Each registered listener decodes every new value with fromKey and handles it inside a database
 * context for that result's tenant and account.
 */
package kd.bos.archive.task.resultnotify;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.archive.DBArchiveRuntime;
import kd.bos.db.sharding.ZKWatchValueNotifier;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.exception.ExceptionUtil;

/**
 * 归档结果通知
 */
public class DBArchiveResultNotifier extends ZKWatchValueNotifier {
	private static final String ARCHIVE_RESULT_NOTIFY_WATCHER = "archive.result.notify.watcher";

    /**
     * Lock path given to fireLimit together with the watched key whenever a result is published.
     */
    private static final String FIRE_ARCHIVE_RESULT_NOTIFY_LOCK_KEY = "/archive/fire_result_notify";

	public static void registerArchiveResultNotifyListener(DBArchiveResultListener listener) {
		ConfigurationUtil.observeChange(ARCHIVE_RESULT_NOTIFY_WATCHER, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				try {
					// Decodes the changed value back into result info; its tenant and account ids
					// pick the request context used below.
					DBArchiveResultInfo info = DBArchiveResultListener.fromKey((String)newValue);
					DBArchiveRuntime.getArchiveConfigLoader().runWithDBAccessible(() -> {
						try {
							listener.onReceiveResultNotify(info);
						} catch (Throwable e) {
							// A listener failure is only logged, so it never reaches the outer
							// catch of the change callback.
							log.error(e.getMessage(), e);
						}
					}, new RequestContextInfo(info.getTenantId(), info.getAccountId()));
				} catch (Throwable e) {
					// Failures outside the listener, such as decoding or setting up the database
					// context, are rethrown wrapped.
					throw ExceptionUtil.wrap(e);
				}
			}
		});
	}

    public static void fireArchiveResultNotify(String result, String entityName, String rootEntityName, long taskId,
        long schedulercdid, String archiveRoute, long count) {
		String value =
				DBArchiveResultListener.currentKey(result, entityName, rootEntityName, taskId, schedulercdid, archiveRoute, count);

		log.info("fireArchiveResultNotify " + entityName + " " + value);
		
		fireLimit(FIRE_ARCHIVE_RESULT_NOTIFY_LOCK_KEY, ARCHIVE_RESULT_NOTIFY_WATCHER, value);
    }

}
