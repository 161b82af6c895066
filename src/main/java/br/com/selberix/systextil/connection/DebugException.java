/*
 * Unchecked exception whose message, when built from SQLExceptionData, joins the trimmed message,
 * the SQL command, the parameters and any field. It keeps that data for getSQLExceptionData.
 */
package br.com.selberix.systextil.connection;

public class DebugException extends RuntimeException {

	private final static long serialVersionUID = 0;
	
	private SQLExceptionData exd;
	
	public DebugException(String message) {
		super(message);
	}
	
	DebugException(SQLExceptionData e) {
		super(e.getMessage().trim() + '\n' +
				e.getSqlCommand() + concatena(e.getParams()) +
				(e.field == null ? "" : "\nField: " + e.field));
		exd = e;
	}

	DebugException(DebugSQLException e) {
		this(e.getMessage());
		exd = e;
	}

	/**
	 * Quotes everything but null and numbers: {5, "ab", null} gives "Parameters: 5, 'ab', null",
	 * and substring(2) drops the leading comma.
	 */
	static String concatena(Object[] arr) {
		if (arr == null || arr.length == 0)
			return "";
		StringBuilder b = new StringBuilder();
		for (Object obj : arr)
			b.append(", ").append(obj == null || 
					obj instanceof Number || obj instanceof Amount ?
					obj : "'"+obj+"'");
		return "\nParameters: " + b.toString().substring(2);
	}
	
	public SQLExceptionData getSQLExceptionData() {
		return exd;
	}

}
