/*
 * SQLExceptionData for integrity rule errors, whose subclasses are picked by error code in
 * throwRuleViolation.
 */
package br.com.selberix.systextil.connection;

public class RuleViolation extends SQLExceptionData {

	private static final long serialVersionUID = 0;
	private static final String SQL_STATE = "23";

	private static final int UNIQUE = 1;

	private static final int NOT_NULL = 1400;

	private static final int CHECK = 2290;

	private static final int PARENT_KEY = 2291;
	
	private static final int CHILD_RECORD = 2292;
	
	private static final int CUSTOM = 20000;
	
	RuleViolation(SQLExceptionData e) {
		super(e);
	}
	
	/**
	 * Every branch throws: a subtype wrapping rv when the error code matches one of the six
	 * constants, otherwise rv or e depending on the SQL state; error code 1 gives UniqueViolation.
	 */
	static void throwRuleViolation(
			SQLExceptionData e) throws RuleViolation, SQLExceptionData {
		RuleViolation rv = new RuleViolation(e);
		switch (e.getErrorCode()) {
		case UNIQUE:
			throw new UniqueViolation(rv);
		case PARENT_KEY:
			throw new ParentKeyViolation(rv);
		case CHILD_RECORD:
			throw new ChildRecordViolation(rv);
		case NOT_NULL:
			throw new NotNullViolation(rv);
		case CHECK:
			throw new CheckViolation(rv);
		case CUSTOM:
			throw new CustomViolation(rv);
		default:
			String sqlState = e.getSQLState();
			// A state starting with class 23, such as 23505, throws the plain RuleViolation; any
			// other state, or null, rethrows e unchanged.
			if (sqlState != null && 
					SQL_STATE.equals(sqlState.substring(0, 2)))
				throw rv;
			throw e;
		}
	}
}
