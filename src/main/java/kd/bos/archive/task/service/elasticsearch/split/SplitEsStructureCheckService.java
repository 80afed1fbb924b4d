/*
 * Node of an ES split chain that makes sure the archive cluster has the index for the split's day.
 * It builds the name from the split's index field through IndexNameUtil and checks whether the
 * index exists. If it is missing, the node creates it, and after a failed create it checks
 * existence once more. Any other outcome is logged, published and thrown. The progress text
 * records whether the index already existed or was created.
 */
package kd.bos.archive.task.service.elasticsearch.split;

import java.text.MessageFormat;

import io.searchbox.client.JestClient;
import io.searchbox.client.JestResult;
import io.searchbox.indices.CreateIndex;
import io.searchbox.indices.IndicesExists;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.task.config.ESConfiguration;
import kd.bos.archive.task.service.SplitTaskServiceAbst;
import kd.bos.archive.task.service.elasticsearch.IndexNameUtil;
import kd.bos.bundle.BosRes;

/**
 * ES结构检查：确保分片任务的日期索引在归档集群中存在，不存在则建出。
 */
public class SplitEsStructureCheckService extends SplitTaskServiceAbst {

	private ESConfiguration configuration;

	public SplitEsStructureCheckService(ArchiveSplitTaskEntity splitTaskEntity, ESConfiguration configuration) {
		super(splitTaskEntity, ArchiveTaskNodeEnum.TBSTRUCTCHK);
		this.configuration = configuration;
	}

	@Override
	protected boolean doArchive() throws Exception {
		// The split's index field is the yyyyMMdd day, so 20240102 gives a name ending in
		// "_20240102".
		String indexName = IndexNameUtil.getTableIndex(configuration, String.valueOf(splitTaskEntity.getIndex()), true);

		mp.setProgressDesc_1(BosRes.get("bos-archive", "SplitEsStructureCheckService_0", "ES归档索引检查,索引:{0}", new Object[] { indexName }));
		mp.store();

		JestClient archiveClient = configuration.getEsArchiveClient();
		// Existence is read from isSucceeded, so any failed exists request, not only a missing
		// index, leads to a create attempt.
		if (!archiveClient.execute(new IndicesExists.Builder(indexName).build()).isSucceeded()) {
			JestResult rst = archiveClient.execute(new CreateIndex.Builder(indexName).build());
			// 并发建同名索引时对方已建好也算成功
			if (!rst.isSucceeded() && !archiveClient.execute(new IndicesExists.Builder(indexName).build()).isSucceeded()) {
				String error = MessageFormat.format("ArchiveTaskHandler SplitEsStructureCheckService doArchive Failed,entitynumber:{0}, taskId:{1}, errorinfo:{2}",
						splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), rst.getErrorMessage());
				ArchiveUtil.logInfo(error);
				ArchiveLogPublish.get().publishLog(splitTaskEntity.getId(), splitTaskEntity.getEntitynumber(), error, getProgressType());
				// Before the throw, the error is logged at info level and published under this
				// node's progress type.
				throw ExceptionUtil.asRuntimeException(new RuntimeException(error));
			}
			mp.setProgressDesc_1(BosRes.get("bos-archive", "SplitEsStructureCheckService_1", "ES归档索引检查,索引:{0},已创建", new Object[] { indexName }));
		} else {
			mp.setProgressDesc_1(BosRes.get("bos-archive", "SplitEsStructureCheckService_2", "ES归档索引检查,索引:{0},已存在", new Object[] { indexName }));
		}
		mp.setToPk(null);
		mp.store();
		return false;
	}
}
