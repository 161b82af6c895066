/*
 * Checked SQLException subtype for transaction failures, created bare or with a message.
 */
package br.com.selberix.systextil.connection;

import java.sql.SQLException;

public class TransactionException extends SQLException {

	private static final long serialVersionUID = 0L;

	public TransactionException() {
	}

	public TransactionException(final String string) {
		super(string);
	}

}
