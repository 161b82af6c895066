/*
 * Pairs SQL text with its positional parameters; getParametros returns the stored array itself,
 * not a copy.
 */
package br.com.selberix.systextil.connection.querybuilder;

public class Query {

	private String sql;
	private Object[] parametros;

	public Query(final String sql, final Object[] parametros) {
		this.sql = sql;
		this.parametros = parametros;
	}

	public String getSql() {
		return sql;
	}

	public Object[] getParametros() {
		return parametros;
	}

}
