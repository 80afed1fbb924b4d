/*
 * Supplies the database layer with archive settings read from the archive entity and index
 * repositories. Each stored entity row becomes one or more ArchiveConfig objects, or an
 * ArchiveIndexConfig, through ArchiveConfigUtil. Results are gathered into hash sets, so configs
 * that are equal under their own equals merge into one. The class also looks up an entity's main
 * table alias through ORM metadata and submits work to a thread pool carrying the caller's request
 * context.
 */
package kd.bos.archive.repository.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.archive.ArchiveConfigUtil;
import kd.bos.archive.entity.ArchiveEntityEntity;
import kd.bos.archive.entity.ArchiveIndexConfigEntity;
import kd.bos.archive.repository.ArchiveEntityRepository;
import kd.bos.archive.repository.ArchiveIndexConfigRepository;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.archive.ArchiveConfigLoader;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ArchiveIndexConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPools;
import kd.bos.threads.impl.RequestContextRunnable;
import kd.bos.xdb.exception.ExceptionUtil;

public class ArchiveConfigLoaderImpl implements ArchiveConfigLoader {
    private static final Log log = LogFactory.getLog(ArchiveConfigLoaderImpl.class);

    @Override
    public Set<ArchiveConfig> loadAll() {
        log.info("加载归档配置...");
        // Passing a null condition and null parameters loads the full list of archive entity rows.
        List<ArchiveEntityEntity> entityList = ArchiveEntityRepository.get().
                loadArchiveEntityList(null,null);
        Set<ArchiveConfig> set = toArchiveConfig(entityList);
        log.info("归档配置加载完毕: 实体数="+entityList.size()+", 涉及表="+set.size());
        log.info("归档配置实体:"+entityList);
        return set;
    }

	@Override
	public Set<ArchiveConfig> load(String entityName) {
		log.info("加载归档配置" + entityName + "...");
		// The entity name is bound as a parameter rather than concatenated into the condition, and
		// an empty list of rows gives an empty set.
		String condition = " fentitynumber = ? ";
		List<Object> paramList = new ArrayList<>(1);
		paramList.add(entityName);
		List<ArchiveEntityEntity> entityList = ArchiveEntityRepository.get()
				.loadArchiveEntityList(condition, paramList);
		return toArchiveConfig(entityList);
	}

    private Set<ArchiveConfig> toArchiveConfig(List<ArchiveEntityEntity> entityList) {
        Set<ArchiveConfig> set = new HashSet<>();
        for (ArchiveEntityEntity entityEntity : entityList) {
            // One entity may map to several configs. A null list is skipped, so an entity that
            // yields no configs adds nothing to the set.
            List<ArchiveConfig> list = ArchiveConfigUtil.toArchiveConfigs(entityEntity.getEntitynumber(), entityEntity.getArchiveRoute(), null);
            if(list != null) {
                set.addAll(list);
            }
        }
        log.info("归档配置加载完毕: 实体数="+entityList.size()+", 涉及表="+set.size());
        log.info("归档配置实体:"+entityList);
        return set;
    }

    @Override
    public Set<ArchiveIndexConfig> loadIndexAll() {
        List<ArchiveIndexConfigEntity> indexConfigEntityList = ArchiveIndexConfigRepository.get().
                loadIndexConfigList(null,null);
        return toArchiveIndexConfig(indexConfigEntityList);
    }

    @Override
    public ArchiveIndexConfig loadIndex(String entityName) {
        ArchiveIndexConfigEntity indexConfigEntity = ArchiveIndexConfigRepository.get().
                loadIndexConfig(entityName);
        // A missing index row returns null. Otherwise only the entity number is passed on, so the
        // config is built from that number and not from other fields of the row.
        if(indexConfigEntity == null) {
            return null;
        }
        return ArchiveConfigUtil.
                toArchiveIndexConfig(indexConfigEntity.getEntitynumber());
    }

    private Set<ArchiveIndexConfig> toArchiveIndexConfig(List<ArchiveIndexConfigEntity> indexConfigEntityList) {
        Set<ArchiveIndexConfig> set = new HashSet<>();
        for (ArchiveIndexConfigEntity indexConfigEntity : indexConfigEntityList) {
            ArchiveIndexConfig indexConfig = ArchiveConfigUtil.
                    toArchiveIndexConfig(indexConfigEntity.getEntitynumber());
            if(indexConfig != null) {
                set.add(indexConfig);
            }
        }
        return set;
    }

    @Override
    public String getEntityMainTable(String entityName) {
        return ORM.create().getDataEntityType(entityName).getAlias();
    }

    @Override
    public void runWithDBAccessible(Runnable runnable, RequestContextInfo requestContextInfo) {
        // Try-with-resources keeps the request context set on this thread only while the task is
        // wrapped and submitted, then closes it. The runnable carries the captured RequestContext
        // and an OperationContext with app id archive into whichever thread runs it.
        try (AutoCloseable ac = requestContextInfo.setupThreadRequestContext()){
            RequestContext rc = (RequestContext) RequestContextInfo.getRequestContext();
            OperationContext oc = new OperationContext();
            oc.setAppId("archive");
            Runnable wrapRunnable = ThreadLifeCycleManager.wrapRunnable(new RequestContextRunnable(runnable, rc, oc));
            ThreadPools.executeOnce("runWithDBAccessible", wrapRunnable);
        } catch (Exception e) {
            // Any failure, including one raised while closing the context, is rethrown through
            // ExceptionUtil.wrap.
            throw ExceptionUtil.wrap(e);
        }
    }
}
