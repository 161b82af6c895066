/*
 * Collects column/value pairs for one table, turns them into a positional-parameter insert, then
 * executes it and reports whether any row was written; buildQuery needs at least one field.
 */
package br.com.selberix.systextil.connection.querybuilder;

import br.com.selberix.systextil.connection.AppConnection;
import br.com.selberix.systextil.connection.DebugException;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class InsertBuilder implements QueryBuilder {

	private String tableName;
	/**
	 * LinkedHashMap keeps insertion order, so column names and ? marks line up with the values
	 * array; setting a field again replaces its value but keeps its first position.
	 */
	private Map<String, Object> parametros;

	protected InsertBuilder(final String tableName) {
		this.tableName = tableName;
		parametros = new LinkedHashMap<>();
	}

	public InsertBuilder set(final String fieldName, final Object value) {
		parametros.put(fieldName, value);
		return this;
	}

	public InsertBuilder setAll(final Map<String, Object> values) {
		parametros.putAll(values);
		return this;
	}

	@Override
	public boolean execute(final AppConnection conn) throws DebugException {
		Query q = buildQuery();
		AppConnection cn = new AppConnection(conn, q.getSql(), q.getParametros());
		boolean result = (0 < cn.executeUpdate());
		cn.close();
		return result;
	}

	public void dump() {
		Query q = buildQuery();
		System.out.println("Sql: " + q.getSql());
		System.out.println("Params: " + Arrays.toString(q.getParametros()));
	}

	@Override
	public Query buildQuery() {
		// An empty map would give an insert with no columns, so this fails early; DebugException
		// must be unchecked, since buildQuery declares nothing.
		if (parametros.size() == 0) {
			throw new DebugException("Nenhum campo foi especificado para o insert");
		}
		Object[] values = new Object[parametros.values().size()];
		StringBuffer insert = new StringBuffer();
		StringBuffer params = new StringBuffer();
		insert.append("insert into " + tableName + " ( \n");
		params.append(") VALUES ( \n");
		int i = 0;
		for (Map.Entry<String, Object> entry : parametros.entrySet()) {
			insert.append(entry.getKey());
			params.append("?");
			values[i++] = entry.getValue();
			// Separators go only between items: for fields a=1, b=2 this gives columns "a, b",
			// marks "?, ?" and values [1, 2].
			if (i < parametros.size()) {
				insert.append(", ");
				params.append(", ");
			}
		}
		params.append(")");
		String sql = insert.toString() + "\n" + params.toString();
		return new Query(sql, values);
	}
}
