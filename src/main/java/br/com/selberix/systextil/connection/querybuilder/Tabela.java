/*
 * Entry point per table name: each method returns a fresh builder bound to that name, and
 * insertUnique hands back the unique-insert variant typed as InsertBuilder.
 */
package br.com.selberix.systextil.connection.querybuilder;

public class Tabela {

	private final String tableName;

	public Tabela(final String tableName) {
		this.tableName = tableName;
	}

	public InsertBuilder insert() {
		return new InsertBuilder(tableName);
	}

	public InsertBuilder insertUnique() {
		return new InsertUniqueBuilder(tableName);
	}

	public UpdateBuilder update() {
		return new UpdateBuilder(tableName);
	}

	public DeleteBuilder delete() {
		return new DeleteBuilder(tableName);
	}
}
