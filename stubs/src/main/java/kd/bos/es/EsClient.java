// Stand-in for the host platform's Elasticsearch client wrapper: a JestClient of a named cluster plus indicesExists and catIndices.
package kd.bos.es;

import java.io.IOException;
import java.io.UncheckedIOException;

import io.searchbox.action.Action;
import io.searchbox.client.JestClient;
import io.searchbox.client.JestResult;
import io.searchbox.core.Cat;
import io.searchbox.indices.IndicesExists;

public class EsClient {

	private final JestClient jestClient;

	public EsClient(JestClient jestClient) {
		this.jestClient = jestClient;
	}

	/** The client of the named cluster (here: the in-memory cluster of that name). */
	public static JestClient getJestClient(String clusterName) {
		return MemoryEsServer.of(clusterName).client();
	}

	public static EsClient of(String clusterName) {
		return new EsClient(getJestClient(clusterName));
	}

	public <T extends JestResult> T execute(Action<T> action) {
		try {
			return jestClient.execute(action);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public boolean indicesExists(String index) {
		return execute(new IndicesExists.Builder(index).build()).isSucceeded();
	}

	/** _cat/indices as JSON: the result's "result" array holds one object per index ("index", "docs.count", ...). */
	public JestResult catIndices(String pattern) {
		return execute(new Cat.IndicesBuilder().addIndex(pattern).setParameter("format", "json").build());
	}
}
