/*
 * RuleViolation subtype thrown by throwRuleViolation for the CUSTOM error code.
 */
package br.com.selberix.systextil.connection;

public class CustomViolation extends RuleViolation {

	private static final long serialVersionUID = 0;
	
	CustomViolation(SQLExceptionData e) {
		super(e);
	}

}
