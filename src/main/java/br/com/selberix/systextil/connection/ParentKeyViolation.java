package br.com.selberix.systextil.connection;

/**
 * Thrown by throwRuleViolation for the PARENT_KEY error code.
 */
public class ParentKeyViolation extends RuleViolation {

	private static final long serialVersionUID = 0;
	
	ParentKeyViolation(SQLExceptionData e) {
		super(e);
	}

}
