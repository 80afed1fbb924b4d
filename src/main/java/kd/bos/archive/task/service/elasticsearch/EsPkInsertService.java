/*
 * Builds the split-task list of an Elasticsearch archive task from the indices that actually
 * exist. The constructor parses the configured condition once. doArchive first verifies that
 * condition, then lists the indices under the table prefix through a cat call. It keeps each index
 * whose name is the prefix plus exactly eight characters and whose suffix passes the filter match,
 * recording the suffix as the index number and the document count. Old split tasks are replaced
 * only when at least one index matched, and the starting node of the new ones depends on the task
 * type.
 */
package kd.bos.archive.task.service.elasticsearch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.searchbox.client.JestResult;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.task.config.ESConfiguration;
import kd.bos.archive.task.service.TaskServiceAbst;
import kd.bos.archive.task.service.db.split.entity.SplitInfo;
import kd.bos.bundle.BosRes;
import kd.bos.orm.query.QFilter;

public class EsPkInsertService extends TaskServiceAbst {

    private ESConfiguration configuration;

    /**
     * Parsed from the config entity at construction; doArchive verifies it before any
     * Elasticsearch call is made.
     */
    private QFilter conditionQFilter;

    public EsPkInsertService(ArchiveTaskEntity taskEntity,ESConfiguration configuration) {
        super(taskEntity,ArchiveTaskNodeEnum.PKINSERT);
        this.configuration = configuration;
        this.conditionQFilter = ArchiveUtil.parse2QFilter(configuration.getConfigEntity());
    }

    @Override
    public boolean doArchive() throws Exception {

        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler EsDataFilterService doArchive begin,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));

        mp.setProgressDesc_1(BosRes.get("bos-archive","ArchivePkInsertService_4", "\u6267\u884c\u6570\u636e\u7b5b\u9009", new Object[0]));
        mp.store();

        // A condition that fails verification is logged, published to the task log and thrown
        // before any index is listed, so no split tasks change.
        if (!LogEntityQFilterUtil.verify(conditionQFilter)) {
            String error = MessageFormat.format("ArchiveTaskHandler EsDataFilterService doArchive Failed,entitynumber:{0}, taskId:{1}, errorinfo:{2}", taskEntity.getEntitynumber(), taskEntity.getId(), "qfilter config error");
            ArchiveUtil.logInfo(error);
            ArchiveLogPublish.get().publishLog(taskEntity.getId(),
                taskEntity.getEntitynumber(),
                error,
                getProgressType());

            throw ExceptionUtil.asRuntimeException(new RuntimeException(error));
        }

        LogEntityQFilterMatch qFilterMatch = new LogEntityQFilterMatch(conditionQFilter);

        // The same false flag is passed to getTableIndex in the split services, which rebuild each
        // index name from the stored index number, so the names produced here and there line up.
        String prefix = IndexNameUtil.getTableIndexPrefix(configuration, false);
        String indexPattern = prefix + '*';

        // The wildcard also matches names longer than prefix plus eight characters; those are
        // dropped by the length check in the loop.
        JestResult jestResult = configuration.getEsClient().catIndices(indexPattern);

        if(!jestResult.isSucceeded()){
            String error = MessageFormat.format("ArchiveTaskHandler EsDataFilterService doArchive Failed,entitynumber:{0}, taskId:{1}, errorinfo:{2}", taskEntity.getEntitynumber(), taskEntity.getId(), jestResult.getErrorMessage());
            ArchiveUtil.logInfo(error);
            ArchiveLogPublish.get().publishLog(taskEntity.getId(),
                taskEntity.getEntitynumber(),
                error,
                getProgressType());

            throw ExceptionUtil.asRuntimeException(new RuntimeException(error));
        }

        JsonObject rst = jestResult.getJsonObject();

        // Each entry of the result array is read as an object with an "index" name and a
        // "docs.count" value.
        JsonArray jsonArray = rst.get("result").getAsJsonArray();

        List<SplitInfo> splitList = new ArrayList<>(jsonArray.size());
        for(JsonElement item : jsonArray){
            JsonObject indexEntry = item.getAsJsonObject();
            String indexName = indexEntry.get("index").getAsString();
            // only indices named prefix + 8-digit date
            if(indexName.startsWith(prefix)
                && indexName.length()==prefix.length()+8){
                String indexDate = indexName.substring(prefix.length());
                // Read as a BigInteger and narrowed to long for the split info.
                long count = indexEntry.get("docs.count").getAsBigInteger().longValue();

                // Only indices whose suffix satisfies the configured condition become split tasks.
                if(qFilterMatch.isMatch(indexDate)){
                    SplitInfo splitInfo = new SplitInfo();
                    splitList.add(splitInfo);
                    // The suffix is stored as a number, so a suffix of 12345678 becomes index
                    // 12345678; the split services turn it back into text with String.valueOf.
                    splitInfo.setIndex(Long.parseLong(indexDate));
                    // The page size field carries the index's document count.
                    splitInfo.setPageSize(count);
                }
            }
        }

        // When no index matches, the existing split tasks are left untouched and nothing new is
        // inserted.
        if (splitList.size() > 0) {

            // Old split tasks are removed first so that a rerun of this node replaces the list
            // rather than adding to it.
            ArchiveSplitTaskRepository.get().deleteSplitTask(taskEntity.getId());

            ArchiveTaskNodeEnum taskNodeEnum;
            // DATACLEAN tasks start their split tasks at the clean node; the others start at
            // TBSTRUCTCHK, the head of the chain that EsDataMigrateService builds.
            if (configuration.getTaskEntity().getTasktype() == ArchiveTaskTypeEnum.DATACLEAN) {
                taskNodeEnum = ArchiveTaskNodeEnum.DATACLEAN;
            } else {
                taskNodeEnum = ArchiveTaskNodeEnum.TBSTRUCTCHK;
            }

            ArchiveSplitTaskRepository.get().insertSplitTask(taskEntity.getId(),
                taskEntity.getEntitynumber(),
                taskNodeEnum,
                splitList);
        }

        mp.setProgressDesc_1(BosRes.get("bos-archive","ArchivePkInsertService_3", "\u6570\u636e\u7b5b\u9009\u5b8c\u6210", new Object[0]));
        // Clears the stored resume key before saving the finished progress.
        mp.setToPk(null);
        mp.store();

        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler PkInsertService doArchive  end,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));

        return false;
    }
}
