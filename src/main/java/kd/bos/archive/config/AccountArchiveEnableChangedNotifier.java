/*
 * Sends account archive enable changes through a watched configuration key and delivers them to
 * registered listeners. fireReloadAccountArchiveEnable encodes the flag with
 * AccountArchiveEnableChangedListener.currentKey and passes it to the inherited fireLimit together
 * with its own lock path. The registered listener watches that key and decodes each new value with
 * fromKey into an AccountArchiveInfo.
 */
package kd.bos.archive.config;

import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.db.sharding.ZKWatchValueNotifier;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

/**
 * 归档启用开关变更通知
 */
public class AccountArchiveEnableChangedNotifier extends ZKWatchValueNotifier {

    private static final String ARCHIVE_ACCOUNT_ENABLE_WATCHER = "archive.account.enable.watcher";
    private static final String FIRE_RELOAD_ARCHIVE_ACCOUNT_ENABLE_LOCK_KEY = "/archive/fire_reload_archive_account_enable";

    public static void registerReloadArchiveAccountEnableListener(AccountArchiveEnableChangedListener l) {
        ConfigurationUtil.observeChange(ARCHIVE_ACCOUNT_ENABLE_WATCHER, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                try {
                    // The new value is cast to String, so a non-string value throws
                    // ClassCastException, which the catch below wraps.
                    AccountArchiveInfo ai = AccountArchiveEnableChangedListener.fromKey((String) newValue);
                    l.onAccountArchiveEnableChanged(ai);
                } catch (Throwable e) {
                    // Failures in decoding or in the listener are rethrown wrapped, so they leave
                    // onChange.
                    throw ExceptionUtil.wrap(e);
                }
            }
        });
    }

    public static void fireReloadAccountArchiveEnable(boolean enable) {
        String value = AccountArchiveEnableChangedListener.currentKey(enable);
        log.info("fireReloadAccountArchiveEnable " + value);
        // Uses a lock path and watcher key separate from those of the change-task notifier, so the
        // two notification streams stay apart.
        fireLimit(FIRE_RELOAD_ARCHIVE_ACCOUNT_ENABLE_LOCK_KEY, ARCHIVE_ACCOUNT_ENABLE_WATCHER, value);
    }
}
