/*
 * Deletes the Elasticsearch index that belongs to one split task. The index name is rebuilt from
 * the split task's stored number in the same way as in the cross-move step. The index is deleted
 * only if it exists. A failed delete is logged, published and thrown, while an index that is
 * already gone counts as done with its own progress text. Progress is stored at the start and at
 * the end, with toPk cleared.
 */
package kd.bos.archive.task.service.elasticsearch.split;

import io.searchbox.client.JestResult;
import io.searchbox.indices.DeleteIndex;

import java.text.MessageFormat;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.task.config.ESConfiguration;
import kd.bos.archive.task.service.SplitTaskServiceAbst;
import kd.bos.archive.task.service.elasticsearch.IndexNameUtil;
import kd.bos.bundle.BosRes;

public class SplitEsDataCleanService extends SplitTaskServiceAbst {

    private ESConfiguration configuration;

    public SplitEsDataCleanService(ArchiveSplitTaskEntity splitTaskEntity,
        ESConfiguration configuration) {
        super(splitTaskEntity, ArchiveTaskNodeEnum.DATACLEAN);
        this.configuration = configuration;
    }

    @Override
    public boolean doArchive() throws Exception {

        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SplitEsDataCleanService doArchive begin,entitynumber:{0}, splitTaskId:{1}", splitTaskEntity.getEntitynumber(), splitTaskEntity.getId()));

        String indexName = IndexNameUtil.getTableIndex(configuration, String.valueOf(splitTaskEntity.getIndex()), false);

        mp.setProgressDesc_1(BosRes.get("bos-archive","SplitEsDataCleanService_0", "\u7d22\u5f15\u6e05\u7406,\u7d22\u5f15\u540d:{0}", new Object[]{indexName}));
        mp.store();

        // Checking existence first makes the step repeatable: rerunning after a successful delete
        // takes the not-found branch instead of failing.
        if(configuration.getEsClient().indicesExists(indexName)) {

            JestResult rst = configuration.getEsClient()
                .execute(new DeleteIndex.Builder(indexName).build());

            // An unsuccessful delete carries the client's error message into the log, the
            // published task log and the exception, and the final progress is not stored.
            if (!rst.isSucceeded()) {
                String error = MessageFormat.format("ArchiveTaskHandler SplitEsDataCleanService doArchive Failed,entitynumber:{0}, taskId:{1}, errorinfo:{2}", splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), rst.getErrorMessage());
                ArchiveUtil.logInfo(error);

                ArchiveLogPublish.get().publishLog(splitTaskEntity.getId(),
                    splitTaskEntity.getEntitynumber(),
                    error,
                    getProgressType());

                throw ExceptionUtil.asRuntimeException(new RuntimeException(error));
            }

            mp.setProgressDesc_1(BosRes.get("bos-archive","SplitEsDataCleanService_1", "\u7d22\u5f15\u6e05\u7406,\u7d22\u5f15\u540d:{0},\u6e05\u7406\u5b8c\u6210", new Object[]{indexName}));
        }else{
            mp.setProgressDesc_1(BosRes.get("bos-archive","SplitEsDataCleanService_2", "\u7d22\u5f15\u6e05\u7406,\u7d22\u5f15\u540d:{0},\u7d22\u5f15\u4e0d\u5b58\u5728", new Object[]{indexName}));
        }

        // toPk is cleared on both the deleted and the not-found path before progress is saved.
        mp.setToPk(null);
        mp.store();

        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SplitEsDataCleanService doArchive  end,entitynumber:{0}, taskId:{1}", splitTaskEntity.getEntitynumber(), splitTaskEntity.getId()));

        return false;
    }
}
