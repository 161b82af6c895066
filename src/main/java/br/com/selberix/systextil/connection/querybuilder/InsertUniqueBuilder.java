/*
 * Builds the same insert as its parent but executes it through AppConnection.insertUnique,
 * returning that call's result instead of checking the update count.
 */
package br.com.selberix.systextil.connection.querybuilder;

import br.com.selberix.systextil.connection.AppConnection;
import br.com.selberix.systextil.connection.DebugException;

public class InsertUniqueBuilder extends InsertBuilder {

	protected InsertUniqueBuilder(final String tableName) {
		super(tableName);
	}

	@Override
	public boolean execute(final AppConnection conn) throws DebugException {
		Query q = buildQuery();
		AppConnection cn = new AppConnection(conn, q.getSql(), q.getParametros());
		boolean result = cn.insertUnique();
		cn.close();
		return result;
	}
}
