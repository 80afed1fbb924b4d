/*
 * Pages through every document of the split task's date index with a match_all query sorted by _id
 * ascending. Each request passes the last _id already read as search_after, so every page starts
 * just past the one before it. Each hit becomes a one-column RowRecord, whose pk is the _id, and
 * is sent to the sender in that order. A failed search throws. A terminated sender or a page
 * shorter than the page size ends the loop.
 */
package kd.bos.archive.task.taskgroup.elasticsearch;

import java.text.MessageFormat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.searchbox.core.Search;
import io.searchbox.core.SearchResult;
import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.task.config.ESConfiguration;
import kd.bos.archive.task.service.elasticsearch.IndexNameUtil;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.task.taskgroup.RecordSender;
import kd.bos.archive.transport.record.RowRecord;

/**
 * ES数据读取：按 _id 升序分页读出源索引（分片任务的日期索引）的全部文档，续跑时从上次写完的 _id 之后读。
 * 每行 pk 为文档 _id，第0列为文档 _source 的JSON。
 */
public class EsCrossDataReader implements Reader {

	private final ArchiveSplitTaskEntity splitTaskEntity;

	private final ESConfiguration configuration;

	private final Object prePk;

	public EsCrossDataReader(ArchiveSplitTaskEntity splitTaskEntity, ESConfiguration configuration, Object prePk) {
		this.splitTaskEntity = splitTaskEntity;
		this.configuration = configuration;
		this.prePk = prePk;
	}

	@Override
	public void startRead(RecordSender sender) throws Exception {
		String indexName = IndexNameUtil.getTableIndex(configuration, String.valueOf(splitTaskEntity.getIndex()), false);
		int pageSize = ArchiveConstant.ES_CROSS_INSERT_PAGE_SIZE;
		// The resume pk is used as text because search_after is given the string _id. A null value
		// starts at the first document.
		String after = prePk == null ? null : prePk.toString();
		while (!sender.isTerminated()) {
			JsonObject query = new JsonObject();
			query.add("match_all", new JsonObject());
			JsonObject sortId = new JsonObject();
			sortId.addProperty("_id", "asc");
			JsonArray sort = new JsonArray();
			sort.add(sortId);
			JsonObject body = new JsonObject();
			body.add("query", query);
			body.addProperty("size", pageSize);
			body.add("sort", sort);
			// This is set only when resuming or after a page has been read; without it the search
			// returns the first documents in _id order.
			if (after != null) {
				JsonArray searchAfter = new JsonArray();
				searchAfter.add(new JsonPrimitive(after));
				body.add("search_after", searchAfter);
			}

			SearchResult result = configuration.getEsClient().execute(new Search.Builder(body.toString()).addIndex(indexName).build());
			if (!result.isSucceeded()) {
				throw new RuntimeException(MessageFormat.format("ArchiveTaskHandler EsCrossDataReader Failed,entitynumber:{0}, splitTaskId:{1}, index:{2}, errorinfo:{3}",
						splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), indexName, result.getErrorMessage()));
			}
			JsonArray hits = result.getJsonObject().getAsJsonObject("hits").getAsJsonArray("hits");
			for (JsonElement item : hits) {
				JsonObject hit = item.getAsJsonObject();
				// When a page has been processed, this holds its largest _id, which becomes the
				// search_after key for the next request.
				after = hit.get("_id").getAsString();
				RowRecord record = new RowRecord(1);
				record.setPk(after);
				record.setColumn(0, hit.get("_source").toString());
				sender.sendToWriter(record);
			}
			// 不足一页即已读完
			if (hits.size() < pageSize) {
				// When the number of documents is an exact multiple of the page size, one extra
				// search is made. For example, with a page size of 100 and 200 documents, the
				// third search returns 0 hits and ends the loop here.
				break;
			}
		}
	}
}
