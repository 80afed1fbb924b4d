// Stand-in for the host platform's Elasticsearch cluster: an in-process server keeping indices and documents in memory, answering Jest's REST calls.
package kd.bos.es;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.searchbox.action.Action;
import io.searchbox.client.JestClient;
import io.searchbox.client.JestResult;
import io.searchbox.client.JestResultHandler;
import io.searchbox.client.config.ElasticsearchVersion;

/**
 * One named cluster. Understands: bulk index, create/delete/exists of an index, _cat/indices,
 * _search (match_all, size, sort on _id ascending, search_after). Anything else answers 400.
 */
public final class MemoryEsServer {

	private static final Map<String, MemoryEsServer> CLUSTERS = new ConcurrentHashMap<>();

	/** index -> (id -> source), ids sorted. */
	private final Map<String, TreeMap<String, JsonElement>> indices = new TreeMap<>();
	private final Gson gson = new Gson();

	private MemoryEsServer() {
	}

	public static MemoryEsServer of(String clusterName) {
		return CLUSTERS.computeIfAbsent(clusterName, k -> new MemoryEsServer());
	}

	public JestClient client() {
		return new MemoryJestClient();
	}

	/** A response as the REST layer gives it. */
	private static final class Response {
		final int status;
		final String body;

		Response(int status, String body) {
			this.status = status;
			this.body = body;
		}
	}

	synchronized Response handle(String method, String uri, String body) {
		String path = uri;
		Map<String, String> params = new LinkedHashMap<>();
		int q = uri.indexOf('?');
		if (q >= 0) {
			path = uri.substring(0, q);
			for (String kv : uri.substring(q + 1).split("&")) {
				int e = kv.indexOf('=');
				params.put(decode(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : decode(kv.substring(e + 1)));
			}
		}
		List<String> parts = new ArrayList<>();
		for (String p : path.split("/")) {
			if (!p.isEmpty()) {
				parts.add(decode(p));
			}
		}
		try {
			String last = parts.isEmpty() ? "" : parts.get(parts.size() - 1);
			if (!parts.isEmpty() && "_cat".equals(parts.get(0)) && parts.size() >= 2 && "indices".equals(parts.get(1))) {
				return catIndices(parts.size() > 2 ? parts.get(2) : "*");
			}
			if ("_bulk".equals(last)) {
				return bulk(parts.size() > 1 ? parts.get(0) : null, body);
			}
			if ("_search".equals(last) && parts.size() == 2) {
				return search(parts.get(0), body);
			}
			if (parts.size() == 1 && !last.startsWith("_")) {
				return indexLevel(method, last);
			}
			return error(400, "illegal_argument_exception", "not supported by the in-memory server: " + method + " " + uri);
		} catch (RuntimeException e) {
			return error(400, "parse_exception", String.valueOf(e.getMessage()));
		}
	}

	private Response indexLevel(String method, String index) {
		boolean exists = indices.containsKey(index);
		switch (method) {
			case "HEAD":
				return new Response(exists ? 200 : 404, "");
			case "PUT":
				if (exists) {
					return error(400, "resource_already_exists_exception", "index [" + index + "] already exists");
				}
				// Any settings or mappings in the request body are ignored in this stub, unlike
				// Elasticsearch, which applies them.
				indices.put(index, new TreeMap<String, JsonElement>());
				return ok("{\"acknowledged\":true,\"index\":\"" + index + "\"}");
			case "DELETE":
				if (!exists) {
					return notFound(index);
				}
				indices.remove(index);
				return ok("{\"acknowledged\":true}");
			default:
				return error(400, "illegal_argument_exception", method + " on an index is not supported");
		}
	}

	private boolean put(String index, String id, JsonElement source) {
		TreeMap<String, JsonElement> docs = indices.get(index);
		if (docs == null) {
			docs = new TreeMap<>();
			indices.put(index, docs);
		}
		// A stored document is searchable at once here, unlike Elasticsearch, where it becomes
		// visible only after the next index refresh.
		return docs.put(id, source) == null;
	}

	private Response bulk(String defaultIndex, String body) {
		JsonArray items = new JsonArray();
		boolean errors = false;
		Iterator<String> lines = nonEmptyLines(body).iterator();
		while (lines.hasNext()) {
			JsonObject actionLine = JsonParser.parseString(lines.next()).getAsJsonObject();
			String op = actionLine.keySet().iterator().next();
			JsonObject meta = actionLine.getAsJsonObject(op);
			String index = meta.has("_index") ? meta.get("_index").getAsString() : defaultIndex;
			String id = meta.has("_id") ? meta.get("_id").getAsString() : UUID.randomUUID().toString();
			JsonObject item = hit(index, id, null);
			if ("index".equals(op)) {
				boolean created = put(index, id, JsonParser.parseString(lines.next()));
				item.addProperty("status", created ? 201 : 200);
				item.addProperty("result", created ? "created" : "updated");
			} else {
				// Only the index action is carried out; create, update and delete lines, which
				// Elasticsearch performs, are reported here as failed items.
				errors = true;
				item.addProperty("status", 400);
				item.add("error", errorObject("illegal_argument_exception", "bulk action [" + op + "] not supported"));
			}
			JsonObject wrapped = new JsonObject();
			wrapped.add(op, item);
			items.add(wrapped);
		}
		JsonObject r = new JsonObject();
		r.addProperty("took", 0);
		r.addProperty("errors", errors);
		r.add("items", items);
		return ok(r.toString());
	}

	private Response catIndices(String patterns) {
		JsonArray rows = new JsonArray();
		for (String pattern : patterns.split(",")) {
			boolean wildcard = pattern.indexOf('*') >= 0;
			if (!wildcard && !indices.containsKey(pattern)) {
				return notFound(pattern);
			}
			Pattern regex = Pattern.compile(Pattern.quote(pattern).replace("*", "\\E.*\\Q"));
			for (Map.Entry<String, TreeMap<String, JsonElement>> e : indices.entrySet()) {
				if (regex.matcher(e.getKey()).matches()) {
					JsonObject row = new JsonObject();
					// Health and status are fixed and only four columns are given, unlike
					// Elasticsearch, which reports the real state and further columns such as pri,
					// rep and store.size.
					row.addProperty("health", "green");
					row.addProperty("status", "open");
					row.addProperty("index", e.getKey());
					row.addProperty("docs.count", String.valueOf(e.getValue().size()));
					rows.add(row);
				}
			}
		}
		return ok(rows.toString());
	}

	private Response search(String index, String body) {
		TreeMap<String, JsonElement> docs = indices.get(index);
		if (docs == null) {
			return notFound(index);
		}
		JsonObject req = body == null || body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
		// Any query other than match_all answers 400 here, where Elasticsearch would run it;
		// sorting is likewise limited below to _id ascending.
		if (req.has("query") && !req.getAsJsonObject("query").has("match_all")) {
			return error(400, "parsing_exception", "the in-memory server only answers match_all queries");
		}
		if (req.has("sort")) {
			for (JsonElement o : req.getAsJsonArray("sort")) {
				JsonElement order = o.isJsonObject() ? o.getAsJsonObject().get("_id") : null;
				if (order == null && !(o.isJsonPrimitive() && "_id".equals(o.getAsString()))) {
					return error(400, "parsing_exception", "the in-memory server only sorts on _id");
				}
				JsonElement dir = order != null && order.isJsonObject() ? order.getAsJsonObject().get("order") : order;
				if (dir != null && "desc".equalsIgnoreCase(dir.getAsString())) {
					return error(400, "parsing_exception", "the in-memory server only sorts ascending");
				}
			}
		}
		Map<String, JsonElement> view = docs;
		if (req.has("search_after")) {
			view = docs.tailMap(req.getAsJsonArray("search_after").get(0).getAsString(), false);
		}
		int size = req.has("size") ? req.get("size").getAsInt() : 10;
		JsonArray hits = new JsonArray();
		for (Map.Entry<String, JsonElement> e : view.entrySet()) {
			if (hits.size() >= size) {
				break;
			}
			JsonObject h = hit(index, e.getKey(), e.getValue());
			h.addProperty("_score", 1.0);
			JsonArray sort = new JsonArray();
			sort.add(new JsonPrimitive(e.getKey()));
			h.add("sort", sort);
			hits.add(h);
		}
		JsonObject hitsObj = new JsonObject();
		hitsObj.addProperty("total", docs.size());
		hitsObj.addProperty("max_score", 1.0);
		hitsObj.add("hits", hits);
		JsonObject r = new JsonObject();
		r.addProperty("took", 0);
		r.addProperty("timed_out", false);
		r.add("hits", hitsObj);
		return ok(r.toString());
	}

	private static JsonObject hit(String index, String id, JsonElement source) {
		JsonObject h = new JsonObject();
		h.addProperty("_index", index);
		h.addProperty("_type", "_doc");
		h.addProperty("_id", id);
		if (source != null) {
			h.add("_source", source.deepCopy());
		}
		return h;
	}

	private static List<String> nonEmptyLines(String body) {
		List<String> lines = new ArrayList<>();
		for (String l : (body == null ? "" : body).split("\n")) {
			if (!l.trim().isEmpty()) {
				lines.add(l);
			}
		}
		return lines;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8.name());
		} catch (IOException e) {
			return s;
		}
	}

	private static Response ok(String body) {
		return new Response(200, body);
	}

	private static Response notFound(String index) {
		return error(404, "index_not_found_exception", "no such index [" + index + "]");
	}

	private static JsonObject errorObject(String type, String reason) {
		JsonObject err = new JsonObject();
		err.addProperty("type", type);
		err.addProperty("reason", reason);
		return err;
	}

	private static Response error(int status, String type, String reason) {
		JsonObject r = new JsonObject();
		r.add("error", errorObject(type, reason));
		r.addProperty("status", status);
		return new Response(status, r.toString());
	}

	/** A JestClient whose "HTTP" goes straight to this server; results are Jest's own result types built from the JSON answer. */
	private final class MemoryJestClient implements JestClient {

		@Override
		public <T extends JestResult> T execute(Action<T> action) throws IOException {
			Response r = handle(action.getRestMethodName(), action.getURI(ElasticsearchVersion.UNKNOWN), action.getData(gson));
			return action.createNewElasticSearchResult(r.body, r.status, r.status < 300 ? "OK" : "Error", gson);
		}

		@Override
		public <T extends JestResult> void executeAsync(Action<T> action, JestResultHandler<? super T> handler) {
			// The action runs on the calling thread and the handler is called before this returns,
			// unlike Jest's HTTP client, which completes asynchronously.
			try {
				handler.completed(execute(action));
			} catch (Exception e) {
				handler.failed(e);
			}
		}

		@Override
		public void shutdownClient() {
		}

		@Override
		public void setServers(Set<String> servers) {
		}

		@Override
		public void close() {
		}
	}
}
