/*
 * SQLExceptionData copy whose message appends the SQL command and the quoted parameters, keeping
 * the state, code, command, parameters and field.
 */
package br.com.selberix.systextil.connection;

public class DebugSQLException extends SQLExceptionData {

	private final static long serialVersionUID = 1L;

	public DebugSQLException(SQLExceptionData e) {
		super(e.getMessage().trim() + '\n' +
				e.getSqlCommand() + DebugException.concatena(e.getParams()),				
				e.getSQLState(),
				e.getErrorCode(),
				e.getSqlCommand(),
				e.getParams(),
				e.field);
	}

}
