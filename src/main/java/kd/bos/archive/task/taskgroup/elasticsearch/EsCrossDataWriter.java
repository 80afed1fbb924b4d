/*
 * Sends each buffered batch of records to an Elasticsearch index as one bulk request and then
 * records how far the copy has got. The constructor works out two index names from the split
 * task's index number. Documents go to the first; the second appears only in the progress text. A
 * failed bulk result is logged, published to the archive log under the split task's node key, and
 * thrown. Progress therefore moves forward only after a request that reports success, and the last
 * pk of the batch becomes the point to resume from.
 */
package kd.bos.archive.task.taskgroup.elasticsearch;

import io.searchbox.client.JestResult;
import io.searchbox.core.Bulk;
import io.searchbox.core.Index;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.progress.IProgress;
import kd.bos.archive.task.config.ESConfiguration;
import kd.bos.archive.task.service.elasticsearch.IndexNameUtil;
import kd.bos.archive.task.taskgroup.WriterAbst;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.bundle.BosRes;

/**
 * ES数据迁移
 * 
 *
 */
public class EsCrossDataWriter extends WriterAbst {
	
	private ESConfiguration configuration;
	
	private ArchiveSplitTaskEntity splitTaskEntity;
	
	private String indexName;
	
	private String oriIndexName;
	
	public EsCrossDataWriter(ArchiveSplitTaskEntity splitTaskEntity, ESConfiguration configuration, IProgress progress) {
		super(configuration, progress);
		
		this.splitTaskEntity = splitTaskEntity;
		this.configuration = configuration;
		
		// Both names come from the same index number with a different flag; indexName is where the
		// documents are written, and oriIndexName is used only in the progress description.
		this.indexName = IndexNameUtil.getTableIndex(this.configuration, String.valueOf(splitTaskEntity.getIndex()), true);
		this.oriIndexName = IndexNameUtil.getTableIndex(this.configuration, String.valueOf(splitTaskEntity.getIndex()), false);
	}
	
	@Override
	public void doBatchInsert(List<RowRecord> writerBuffer) throws SQLException {
		// The buffer must not be empty, since get(0) would throw; the first and last pks mark the
		// range shown in progress, and toPK is also stored as the resume point.
		Object fromPK = writerBuffer.get(0).getPk();
		Object toPK = writerBuffer.get(writerBuffer.size() - 1).getPk();
		int bufferSize = writerBuffer.size();
		List<Index> indexList = new ArrayList<>(bufferSize);
		for (RowRecord rowRecord : writerBuffer) {
			String fid = rowRecord.getPk().toString();
			Object source = rowRecord.getColumns()[0];
			// The record's pk is the document id and its first column is the whole source, so
			// sending the same batch again overwrites those documents instead of adding copies.
			indexList.add(new Index.Builder(source).id(fid).build());
		}
		
		// Every action in the bulk request uses this default index and the "_doc" type.
		Bulk bulk = new Bulk.Builder().defaultIndex(indexName).defaultType("_doc")
				.addAction(indexList).build();

		try {
			JestResult bulkResult = configuration.getEsArchiveClient().execute(bulk);
			if (!bulkResult.isSucceeded()) {
				String error = MessageFormat.format(
						"ArchiveTaskHandler EsCrossDataWriter Failed,entitynumber:{0}, taskId:{1}, errorinfo:{2}",
						splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(),
						bulkResult.getErrorMessage());
				ArchiveUtil.logInfo(error);
				ArchiveLogPublish.get().publishLog(splitTaskEntity.getId(), splitTaskEntity.getEntitynumber(),
						error, "SPLIT#" + splitTaskEntity.getTasknode().getKey());

				// This exception is thrown inside the try, so the catch below handles it too, and
				// every failure leaves through ExceptionUtil.wrap.
				throw ExceptionUtil.asRuntimeException(new RuntimeException(error));
			}
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}

		// These steps run only after a successful bulk request, so a failed batch never moves the
		// stored resume point.
		progress.setProgressDesc_2(
				BosRes.get("bos-archive", "EsCrossDataWriter_0", "ES归档迁移,索引:{0},fromPK={1},toPK={2},size={3}",
						new Object[] { oriIndexName, fromPK, toPK, bufferSize }));
		progress.setToPk(toPK);
		progress.store();

	}
	

}
