package br.com.selberix.systextil.connection;

/**
 * Thrown by throwRuleViolation for the NOT_NULL error code.
 */
public class NotNullViolation extends RuleViolation {

	private static final long serialVersionUID = 0;
	
	NotNullViolation(SQLExceptionData e) {
		super(e);
	}

}
