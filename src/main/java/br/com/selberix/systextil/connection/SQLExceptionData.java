/*
 * Carries a database error along with the SQL text, bound parameters and a field name; all three
 * constructors funnel into the first, keeping message, SQL state and vendor code.
 */
package br.com.selberix.systextil.connection;

import java.sql.SQLException;

public class SQLExceptionData extends SQLException {

	private static final long serialVersionUID = 0L;

	private final String sqlCommand;

	private final Object[] params;

	final String field;

	SQLExceptionData(final String message, final String sqlState, final int errorCode,
					 final String sqlCommand, final Object[] params, final String field) {
		super(message, sqlState, errorCode);
		this.sqlCommand = sqlCommand;
		this.params = params;
		this.field = field;
	}

	SQLExceptionData(final SQLException e, final String sqlCommand, final Object[] params, final String field) {
		this(e.getMessage(), e.getSQLState(), e.getErrorCode(), sqlCommand, params, field);
	}

	SQLExceptionData(final SQLExceptionData e) {
		this(e, e.getSqlCommand(), e.getParams(), e.field);
	}

	public String getSqlCommand() {
		return sqlCommand;
	}

	public Object[] getParams() {
		// Returns a shallow copy, so callers cannot replace the stored elements.
		return params.clone();
	}
}
