/*
 * Collects column assignments for one table, optionally adds a where filter, and runs the
 * resulting update, returning true when any row changed. Order matters: set and setAll must come
 * before where, because where freezes the current SET clause into baseQuery and later buildQuery
 * calls return that stored query.
 */
package br.com.selberix.systextil.connection.querybuilder;

import br.com.selberix.systextil.connection.AppConnection;
import br.com.selberix.systextil.connection.DebugException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateBuilder implements QueryBuilder {

	private final String tableName;

	private final Map<String, Object> parametros;

	private Query baseQuery;

	protected UpdateBuilder(final String tableName) {
		this.tableName = tableName;
		this.parametros = new LinkedHashMap<>();
	}

	@Override
	public boolean execute(final AppConnection conn) throws DebugException {
		final Query q = buildQuery();
		final AppConnection cn = new AppConnection(conn, q.getSql(), q.getParametros());
		final int result = cn.executeUpdate();
		cn.close();
		return result > 0;
	}

	@Override
	public Query buildQuery() {
		return baseQuery != null ? baseQuery : getDefaultQuery();
	}

	/**
	 * Builds only the SET part; for a=1, b=2 the text is "update T set a= ? , b= ? " with values
	 * [1, 2].
	 */
	private Query getDefaultQuery() {
		if (parametros.isEmpty()) {
			throw new DebugException("Nenhum campo foi especificado para o update.");
		}

		final Object[] values = new Object[parametros.values().size()];
		final StringBuilder update = new StringBuilder();
		update.append("update ").append(tableName).append(" set ");
		int i = 0;

		//setter
		for (Map.Entry<String, Object> entry : parametros.entrySet()) {
			final String campo = entry.getKey();
			final Object parametro = entry.getValue();
			update.append(campo).append("= ? ");
			values[i++] = parametro;
			if (i < parametros.size()) {
				update.append(", ");
			}
		}

		return new Query(update.toString(), values);
	}

	/**
	 * Appends the filter after the SET clause and places its params after the setter values,
	 * matching the ? order; with "id = ?" and 7 the values become [1, 2, 7].
	 */
	public UpdateBuilder where(String whereClause, Object... params) {
		String sql = buildQuery().getSql();

		List<Object> baseParams = new ArrayList<>();

		for (Object setter : buildQuery().getParametros()){
			baseParams.add(setter);
		}

		for (Object whereParam : params){
			baseParams.add(whereParam);
		}

		baseQuery = new Query(sql + " where " + whereClause, baseParams.toArray());

		return this;
	}

	public UpdateBuilder set(final String field, final Object param) {
		parametros.put(field, param);
		return this;
	}

	public UpdateBuilder setAll(final Map<String, Object> values) {
		parametros.putAll(values);
		return this;
	}
}
