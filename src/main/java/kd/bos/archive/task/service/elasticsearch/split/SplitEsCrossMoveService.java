/*
 * Moves the data of one split task's Elasticsearch index through a reader and writer pair run by a
 * task group. The index name is rebuilt from the split task's stored index number. A toPk already
 * held in progress is handed to the reader as the key to continue after; otherwise reading starts
 * fresh. Once the run returns, a FAILED state is logged with its stack trace, published and
 * rethrown. Otherwise progress is marked done and toPk cleared.
 */
package kd.bos.archive.task.service.elasticsearch.split;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.task.config.ESConfiguration;
import kd.bos.archive.task.enums.State;
import kd.bos.archive.task.service.SplitTaskServiceAbst;
import kd.bos.archive.task.service.elasticsearch.IndexNameUtil;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.task.taskgroup.TaskGroupExecutor;
import kd.bos.archive.task.taskgroup.Writer;
import kd.bos.archive.task.taskgroup.communication.Communication;
import kd.bos.archive.task.taskgroup.elasticsearch.EsCrossDataReader;
import kd.bos.archive.task.taskgroup.elasticsearch.EsCrossDataWriter;
import kd.bos.bundle.BosRes;

public class SplitEsCrossMoveService extends SplitTaskServiceAbst {

    private ESConfiguration configuration;

    public SplitEsCrossMoveService(ArchiveSplitTaskEntity splitTaskEntity, ESConfiguration configuration) {
        super(splitTaskEntity, ArchiveTaskNodeEnum.CROSSMOVE);
        this.configuration = configuration;
    }

    @Override public boolean doArchive() throws Exception {

        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SplitEsCrossMoveService doArchive begin,entitynumber:{0}, splitTaskId:{1}", splitTaskEntity.getEntitynumber(), splitTaskEntity.getId()));

        String indexName = IndexNameUtil.getTableIndex(configuration,
            String.valueOf(splitTaskEntity.getIndex()),false);

        // A non-null toPk means an earlier run of this step stopped part way; its value becomes
        // the reader's starting key, and the progress text changes to the resume form.
        boolean isContinue = false;
        Object prePk = null;
        if (mp.getToPk() != null) {
            prePk = mp.getToPk();
            isContinue = true;
        }

        if (isContinue) {
            mp.setProgressDesc_1(BosRes.get("bos-archive","SplitEsCrossMoveService_0", "ES\u5f52\u6863\u8f6c\u50a8,\u7ee7\u7eed\u8fc1\u79fb,\u7d22\u5f15:{0},lastPk:{1}", new Object[]{indexName, prePk}));
        } else {
            mp.setProgressDesc_1(BosRes.get("bos-archive","SplitEsCrossMoveService_1", "ES\u5f52\u6863\u8f6c\u50a8,\u5f00\u59cb\u8fc1\u79fb,\u7d22\u5f15:{0}", new Object[]{indexName}));
        }

        Reader reader =
            new EsCrossDataReader(splitTaskEntity, configuration,
                prePk);
        // The writer gets the same progress object that this method later stores.
        Writer writer = new EsCrossDataWriter(splitTaskEntity, configuration, mp);
        // The buffer size is set before the task group is built, so the writer flushes in batches
        // of this constant.
        writer.setBufferSize(ArchiveConstant.ES_CROSS_INSERT_PAGE_SIZE);

        Communication runnerCommunication = new Communication();
        // The task-group name "SPLIT#" plus the node key is also used as the progress type when a
        // failure is published below.
        TaskGroupExecutor groupExecutor = TaskGroupExecutor
            .taskGroup(writer, reader, configuration, runnerCommunication,
                "SPLIT#" + splitTaskEntity.getTasknode().getKey(), true);

        groupExecutor.doStart();

        // The state is read right after doStart returns, so this check assumes the group has
        // finished its run by then.
        if (runnerCommunication.getState() == State.FAILED) {
            // The full stack trace text goes into the log message, the published log and the
            // thrown exception.
            StringWriter sw = new StringWriter();
            runnerCommunication.getThrowable().printStackTrace(new PrintWriter(sw));

            String error = MessageFormat.format("ArchiveTaskHandler SplitEsCrossMoveService stateReturnFailed,entitynumber:{0}, taskId:{1}, errorinfo:{2}", splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), sw.toString());
            ArchiveUtil.logError(error,runnerCommunication.getThrowable());
            ArchiveLogPublish.get().publishLog(splitTaskEntity.getId(),
                splitTaskEntity.getEntitynumber(),
                error,
                "SPLIT#" + splitTaskEntity.getTasknode().getKey());
            throw ExceptionUtil.asRuntimeException(sw.toString(), runnerCommunication.getThrowable());
        }

        mp.setProgressDesc_1(BosRes.get("bos-archive","SplitEsCrossMoveService_2", "ES\u5f52\u6863\u8f6c\u50a8,\u7d22\u5f15:{0},\u8fc1\u79fb\u5b8c\u6210", new Object[]{indexName}));
        // toPk is cleared only on success; a failed run throws before this point, so its stored
        // progress is not reset here.
        mp.setToPk(null);
        mp.store();

        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SplitEsCrossMoveService doArchive  end,entitynumber:{0}, taskId:{1}", splitTaskEntity.getEntitynumber(), splitTaskEntity.getId()));

        return false;
    }
}
