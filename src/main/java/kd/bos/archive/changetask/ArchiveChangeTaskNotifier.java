/*
 * Sends archive change-task notifications through a watched configuration key and delivers them to
 * registered listeners. fireChangeTask encodes a record name with
 * ArchiveChangeTaskListener.currentKey and passes it to the inherited fireLimit together with a
 * lock path. registerChangeTaskListener watches the same key, decodes each new value with fromKey
 * and hands the result to the listener.
 */
package kd.bos.archive.changetask;

import kd.bos.db.sharding.ZKWatchValueNotifier;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.exception.ExceptionUtil;

public class ArchiveChangeTaskNotifier extends ZKWatchValueNotifier {

    private static final String ARCHIVE_TASK_CHANGE_WATCHER = "archive.task.change.watcher";
    private static final String FIRE_ARCHIVE_TASK_CHANGE_LOCK_KEY = "/archive/fire_change_task";

    public static void registerChangeTaskListener(ArchiveChangeTaskListener l) {
        ConfigurationUtil.observeChange(ARCHIVE_TASK_CHANGE_WATCHER, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                try {
                    ArchiveChangeTaskInfo ai = ArchiveChangeTaskListener.fromKey((String) newValue);
                    l.onReceiveChangeTask(ai);
                } catch (Throwable e) {
                    // Failures in decoding or in the listener are rethrown wrapped, so they leave
                    // onChange.
                    throw ExceptionUtil.wrap(e);
                }
            }
        });
    }

    public static void fireChangeTask(String recordName) {
        // The encoded value is logged before firing, which records each change request.
        String value = ArchiveChangeTaskListener.currentKey(recordName);
        log.info("fireChangeTask " + recordName + " " + value);
        fireLimit(FIRE_ARCHIVE_TASK_CHANGE_LOCK_KEY, ARCHIVE_TASK_CHANGE_WATCHER, value);
    }
}
