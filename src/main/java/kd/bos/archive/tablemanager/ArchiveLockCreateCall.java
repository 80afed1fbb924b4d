/*
 * Serialises table creation by table name across workers through a distributed lock, with a wait
 * limited to two minutes.
 */
package kd.bos.archive.tablemanager;

import java.sql.SQLException;

import kd.bos.dlock.DLock;

/**
 * 建表加锁: 以表名为锁键取得分布式锁后执行回调(回调内再判断表是否存在并建表), 并发的工作线程只建一次表。
 */
public final class ArchiveLockCreateCall {

    /**
     * 取锁最长等待时间(毫秒)
     */
    private static final long LOCK_WAIT_MILLIS = 120000L;

    private static final String LOCK_KEY_PREFIX = "/archive/tablemanager/create/";

    /**
     * 加锁后执行的建表回调
     */
    @FunctionalInterface
    public interface LockCall {
        void call() throws SQLException;
    }

    private ArchiveLockCreateCall() {
    }

    /**
     * Waits for the lock, runs the callback, and always releases afterwards. Any SQLException from
     * the callback propagates once the lock is released.
     */
    public static void lockAndCall(String lockKey, LockCall call) throws SQLException {
        // 表名大小写不敏感(Oracle大写, PG小写), 锁键统一为小写
        DLock lock = DLock.create(LOCK_KEY_PREFIX + lockKey.toLowerCase());
        boolean locked;
        try {
            locked = lock.tryLock(LOCK_WAIT_MILLIS);
        } catch (Exception e) {
            // Wrapped so that callers deal only with SQLException.
            throw new SQLException("lock for creating table " + lockKey + " failed", e);
        }
        // On timeout the callback is not run, and nothing is unlocked because the lock was never
        // held.
        if (!locked) {
            throw new SQLException("lock for creating table " + lockKey + " timed out after " + LOCK_WAIT_MILLIS + "ms");
        }
        try {
            call.call();
        } finally {
            lock.unlock();
        }
    }
}
