/*
 * Unchecked DebugException carrying a fixed message about a missing JNDI database.
 */
package br.com.selberix.systextil.connection;

public class ContextException extends DebugException {

	private static final long serialVersionUID = 0;
	
	public ContextException() {
		super("No such JNDI database");
	}

}
