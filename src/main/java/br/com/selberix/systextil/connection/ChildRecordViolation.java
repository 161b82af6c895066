/*
 * RuleViolation subtype thrown by throwRuleViolation for the CHILD_RECORD code.
 */
package br.com.selberix.systextil.connection;

public class ChildRecordViolation extends RuleViolation  {

	private static final long serialVersionUID = 0;

	ChildRecordViolation(SQLExceptionData e) {
		super(e);
	}

}
