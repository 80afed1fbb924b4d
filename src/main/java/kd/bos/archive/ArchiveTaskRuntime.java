/*
 * Tracks per-account, per-table paused flags for archive tasks on this node and passes changes to
 * other nodes through the paused notifier. get() returns one runtime per account id from the
 * current request context and creates it on first use. A static listener sets up a thread request
 * context from each notification's tenant and account, then records the flag locally without
 * firing again. fireTaskPaused updates the local map first and then broadcasts the change. Table
 * names are lowercased before every put and get, so lookups ignore case.
 */
package kd.bos.archive;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.taskpaused.ArchiveTaskPausedNotifier;
import kd.bos.db.RequestContextInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 归档任务运行时
 */
public class ArchiveTaskRuntime
{
    private static final Log log = LogFactory.getLog(ArchiveTaskRuntime.class);

    private static final Map<String, ArchiveTaskRuntime> instanceMap = new ConcurrentHashMap<>();

    public static ArchiveTaskRuntime get()
    {
        RequestContextInfo rci = RequestContextInfo.get();
        String accountId = rci.getAccountId();
        // The tenant id is captured only when the account's instance is first created; later calls
        // for the same account reuse that instance whatever tenant the context holds.
        return instanceMap.computeIfAbsent(accountId, (key)->new ArchiveTaskRuntime(key, rci.getTenantId()));
    }

    static
    {
        ArchiveTaskPausedNotifier.registTaskPausedListener((ti)->{
            // get() reads the request context, so it must run inside this try block after
            // setupThreadRequestContext, or it would resolve the wrong account.
            try (AutoCloseable ac = new RequestContextInfo(ti.getTenantId(), ti.getAccountId())
                    .setupThreadRequestContext()) {
                get().setTaskPausedCurrentNode(ti.isPaused(), ti.getTableName());
            } catch (Exception e) {
                throw ExceptionUtil.wrap(e);
            }
        });
    }

    private final String accountId;
    private final String tenantId;

    // 按表存储的任务暂停状态
    private final Map<String, Boolean> pausedMap = new ConcurrentHashMap<>();

    private ArchiveTaskRuntime(String accountId, String tenantId)
    {
        this.accountId = accountId;
        this.tenantId = tenantId;
    }

    public void fireTaskPaused(boolean paused, String tableName)
    {
        setTaskPausedCurrentNode(paused, tableName);
        ArchiveTaskPausedNotifier.fireTaskPaused(tableName.toLowerCase(), paused);
    }

    public String setTaskPausedCurrentNode(boolean paused, String tableName)
    {
        pausedMap.put(tableName.toLowerCase(), paused);
        log.info("setTablePaused " + tableName + " paused=" + paused);
        return tableName;
    }
    
    

    public boolean isTaskPaused(String tableName)
    {
        // An empty map means no table was ever paused on this node, so this skips the lowercase
        // and lookup. A null table name or an unknown table also counts as not paused.
        if (pausedMap.isEmpty()) {
            return false;
        }

        if(null != tableName){
            Boolean isPaused = pausedMap.get(tableName.toLowerCase());
            return (null==isPaused)? false: isPaused;
        }else {
            return false;
        }
    }
    
    
    @Override
    public String toString() {
        return "tenantId=" + this.tenantId + ", accountId=" + this.accountId;
    }

}
