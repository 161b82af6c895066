/*
 * RuleViolation subtype thrown by throwRuleViolation for the CHECK error code.
 */
package br.com.selberix.systextil.connection;

public class CheckViolation extends RuleViolation {

	private static final long serialVersionUID = 0;
	
	CheckViolation(SQLExceptionData e) {
		super(e);
	}

}
