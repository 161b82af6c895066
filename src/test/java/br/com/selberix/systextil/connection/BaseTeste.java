package br.com.selberix.systextil.connection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.After;
import org.junit.Before;

/**
 * Cada teste abre, por new AppConnection(), um banco novo no stand-in do Oracle (stubs/), com as
 * tabelas t e f e as funções erro, soma e lista.
 */
public abstract class BaseTeste {

	private static int banco;
	protected String url;
	protected AppConnection conn;

	@Before
	public void abrir() {
		url = "jdbc:oraclestub:mem:teste" + ++banco;
		System.setProperty("systextil.jdbc.driver", "OracleStandInDriver");
		System.setProperty("systextil.jdbc.url", url);
		conn = new AppConnection();
		conn.execute("create table t (id number(9) primary key, nome varchar2(20) not null,"
				+ " valor number(12,2) check (valor >= 0), data date, dados blob, texto clob)");
		conn.execute("create table f (id number(9) primary key, tid number(9) references t(id))");
		for (String funcao : new String[] { "erro", "soma", "lista" })
			conn.execute("create alias " + funcao + " for \"" + BaseTeste.class.getName() + "." + funcao + "\"");
	}

	@After
	public void fechar() {
		conn.close();
	}

	protected void inserir(int id, String nome, Object valor) {
		new AppConnection(conn, "insert into t (id, nome, valor) values (?, ?, ?)", id, nome, valor).executeUpdate();
	}

	protected int contar(String where) {
		return new AppConnection(conn, "select count(*) from t where " + where).readIntNotNull();
	}

	/** Levanta o erro de banco de código e estado dados, como um raise_application_error. */
	public static int erro(int codigo, String estado) throws SQLException {
		throw new SQLException("erro " + codigo, estado, codigo);
	}

	public static int soma(int a, int b) {
		return a + b;
	}

	public static ResultSet lista(Connection c, int de) throws SQLException {
		PreparedStatement st = c.prepareStatement("select id, nome from t where id >= ? order by id");
		st.setInt(1, de);
		return st.executeQuery();
	}
}
