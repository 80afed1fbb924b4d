/*
 * Broadcasts archive task pause changes through one configuration key: fireTaskPaused encodes an
 * entity name and paused flag and passes them to the inherited fireLimit, while each registered
 * listener decodes every new value of that key.
 */
package kd.bos.archive.taskpaused;

import kd.bos.db.sharding.ZKWatchValueNotifier;
import kd.bos.db.sharding.taskpaused.ShardTaskPausedInfo;
import kd.bos.db.sharding.taskpaused.ShardTaskPausedListener;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.exception.ExceptionUtil;

public class ArchiveTaskPausedNotifier extends ZKWatchValueNotifier {

    /**
     * fireTaskPaused writes this key and registTaskPausedListener observes it, so both must use
     * the same name.
     */
    private static final String ARCHIVE_TASK_PAUSED_WATCHER = "archive.task.paused.watcher";
    private static final String FIRE_TASK_PAUSED_LOCK_KEY = "/archive/fire_task_paused";

    public static void registTaskPausedListener(final ShardTaskPausedListener l) {
        ConfigurationUtil.observeChange(ARCHIVE_TASK_PAUSED_WATCHER, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                // Any decoding or listener failure is rethrown wrapped, so it leaves onChange
                // instead of being swallowed.
                try {
                    ShardTaskPausedInfo ti = ShardTaskPausedListener.fromKey((String) newValue);
                    l.onReceiveChangeTableMV(ti);
                } catch (Throwable e) {
                    throw ExceptionUtil.wrap(e);
                }
            }
        });
    }

    public static void fireTaskPaused(String entityName, boolean paused) {
        // The listener side decodes this value with fromKey, so both must use the same format.
        String value =  ArchiveTaskPausedListener.currentKey(entityName, paused);
        log.info("fireLimitTablePaused " + entityName + " " + value);
        fireLimit(FIRE_TASK_PAUSED_LOCK_KEY, ARCHIVE_TASK_PAUSED_WATCHER, value);
    }
}
