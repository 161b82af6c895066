/*
 * Builds and runs a delete for one table: where sets a filtered statement, otherwise buildQuery
 * falls back to deleting every row.
 */
package br.com.selberix.systextil.connection.querybuilder;

import br.com.selberix.systextil.connection.AppConnection;
import br.com.selberix.systextil.connection.DebugException;

public class DeleteBuilder implements QueryBuilder {

	private String tableName;
	private Query internalQuery;

	protected DeleteBuilder(final String tableName) {
		this.tableName = tableName;
	}

	@Override
	public boolean execute(final AppConnection conn) throws DebugException {
		// Runs the statement on a new AppConnection derived from conn and reports true only if at
		// least one row was affected.
		Query q = buildQuery();
		AppConnection cn = new AppConnection(conn, q.getSql(), q.getParametros());
		boolean result = (0 < cn.executeUpdate());
		cn.close();
		return result;
	}

	/**
	 * Each call replaces the earlier filter; params bind to the ? marks in sql in order.
	 */
	public DeleteBuilder where(String sql, Object... params) {
		final String finalSql = "delete from " + tableName + " where " + sql;
		internalQuery = new Query(finalSql, params);
		return this;
	}

	@Override
	public Query buildQuery() {
		return internalQuery != null ? internalQuery : getDefaultQuery();
	}

	private Query getDefaultQuery() {
		return new Query("delete from " + tableName, new Object[0]);
	}
}
