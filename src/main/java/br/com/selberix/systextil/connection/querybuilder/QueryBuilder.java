/*
 * Package-private contract shared by the builders: produce a Query, or build it and run it on a
 * connection.
 */
package br.com.selberix.systextil.connection.querybuilder;

import br.com.selberix.systextil.connection.AppConnection;
import br.com.selberix.systextil.connection.DebugException;

interface QueryBuilder {

	boolean execute(AppConnection conn) throws DebugException;

	Query buildQuery();
}
