/*
 * RuleViolation subtype built from SQLExceptionData; only this package can construct it.
 */
package br.com.selberix.systextil.connection;

public class UniqueViolation extends RuleViolation {

	private static final long serialVersionUID = 0L;

	UniqueViolation(final SQLExceptionData e) {
		super(e);
	}
}
