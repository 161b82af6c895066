/*
 * Contract to commit or roll back work, each returning a Connection.
 */
package br.com.selberix.systextil.connection;

import java.sql.Connection;

public interface TransactionManager {

	public Connection commit() throws TransactionException;

	public Connection rollback() throws TransactionException;
	
}
