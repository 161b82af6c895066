/*
 * Exercises AppConnection against a fresh database per test, opened by BaseTeste from system
 * properties. Most tests build child AppConnections on the shared conn from SQL text and
 * positional parameters, run them, then read typed columns, single values or update counts. Others
 * check how database errors become RuleViolation subclasses or DebugException, how a failing child
 * rolls back and closes its parents, and transactions handed to a caller's TransactionManager.
 * Further tests cover stored procedure calls, large values, the statement cache and logging.
 */
package br.com.selberix.systextil.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class AppConnectionTest extends BaseTeste {

	@Test
	public void conexaoPelasPropriedadesDeSistema() {
		inserir(1, "a", 1);
		// With no parent this constructor opens its own connection from the same system
		// properties; the test reads with next() alone, with no executeQuery call before it.
		AppConnection outra = new AppConnection("select nome from t where id = ?", 1);
		assertTrue(outra.next());
		assertEquals("a", outra.getString(1));
		outra.close();
		assertTrue(outra.isClosed());
	}

	@Test
	public void semJndiNemUrlOuComDriverDesconhecido() {
		// Without the URL property and with no JNDI database bound, construction should fail with
		// ContextException; with the URL restored but an unknown driver class, it should fail
		// naming that class.
		System.clearProperty("systextil.jdbc.url");
		try {
			new AppConnection();
			fail();
		} catch (ContextException e) {
			assertEquals("No such JNDI database", e.getMessage());
		}
		System.setProperty("systextil.jdbc.url", url);
		System.setProperty("systextil.jdbc.driver", "nao.Existe");
		try {
			new AppConnection();
			fail();
		} catch (RuntimeException e) {
			assertEquals("Driver not found: nao.Existe", e.getMessage());
		}
	}

	@Test
	public void leColunasTipadas() {
		// Amount and java.sql.Date parameters are bound next to int and String; row 2 gets a NULL
		// valor and data.
		new AppConnection(conn, "insert into t (id, nome, valor, data) values (?, ?, ?, ?)",
				1, "Ana", Amount.toAmount(2.5), Date.valueOf("2026-01-02")).executeUpdate();
		inserir(2, "Bia", null);
		AppConnection cn = new AppConnection(conn);
		cn.executeQuery("select id, nome, valor, data from t order by id");
		assertTrue(cn.next());
		assertEquals(1, cn.getInt(1));
		assertEquals("Ana", cn.getString("nome"));
		assertEquals(Amount.toAmount(2.5), cn.getAmount("valor"));
		assertEquals(2.5, cn.getDouble(3), 0);
		assertEquals(Date.valueOf("2026-01-02"), cn.getDate("data"));
		assertEquals(Integer.valueOf(1), cn.getObject("id", Integer.class));
		assertTrue(cn.next());
		// Counts the rows reached by next so far, 2 on the second row.
		assertEquals(2, cn.getCurrentRecordCount());
		// A NULL column read as text gives an empty string, not null, and wasNull still reports
		// it; getAmount on NULL gives null.
		assertEquals("", cn.getString("data"));
		assertTrue(cn.wasNull());
		assertNull(cn.getAmount(3));
		assertFalse(cn.next());
		cn.close();
	}

	@Test
	public void getObjectPorClasseComNulo() {
		inserir(1, "a", null);
		AppConnection cn = new AppConnection(conn, "select valor, nome from t");
		cn.executeAndNext1();
		// For a NULL value a primitive class yields its zero, while wrapper, Amount and Date
		// classes yield null; a null class returns the plain column value, and an unsupported
		// class throws DebugException naming it.
		assertEquals(0, cn.getObject(1, int.class));
		assertEquals(0.0, cn.getObject("valor", double.class));
		assertNull(cn.getObject("valor", Integer.class));
		assertNull(cn.getObject(1, Double.class));
		assertNull(cn.getObject(1, Amount.class));
		assertNull(cn.getObject("valor", java.util.Date.class));
		assertEquals("a", cn.getObject(2, null));
		try {
			cn.getObject(1, Boolean.class);
			fail();
		} catch (DebugException e) {
			assertEquals("Tipo de dados class java.lang.Boolean não suportado", e.getMessage());
		}
	}

	@Test
	public void tipoDeParametroNaoSuportado() {
		try {
			// The parameter type is checked while the constructor binds its parameters, before any
			// execute call.
			new AppConnection(conn, "select 1 from dual where 1 = ?", new StringBuilder());
			fail();
		} catch (DebugException e) {
			assertEquals("Tipo de dados class java.lang.StringBuilder não suportado", e.getMessage());
		}
	}

	@Test
	public void leUmValor() {
		new AppConnection(conn, "insert into t (id, nome, valor, data) values (?, ?, ?, ?)",
				7, "Ana", 2.5, Date.valueOf("2026-01-02")).executeUpdate();
		inserir(8, "Bia", null);
		String sql = "select %s from t where id = ?";
		// Each read helper runs its query and returns the first column of the first row. For id 9
		// no row exists: readInteger gives null, readIntNotNull 0, and readString("x") its
		// default.
		assertEquals(Integer.valueOf(7), new AppConnection(conn, String.format(sql, "id"), 7).readInteger());
		assertNull(new AppConnection(conn, String.format(sql, "id"), 9).readInteger());
		assertEquals(0, new AppConnection(conn, String.format(sql, "id"), 9).readIntNotNull());
		assertEquals(Double.valueOf(2.5), new AppConnection(conn, String.format(sql, "valor"), 7).readDouble());
		assertEquals("Ana", new AppConnection(conn, String.format(sql, "nome"), 7).readString());
		assertEquals("x", new AppConnection(conn, String.format(sql, "nome"), 9).readString("x"));
		assertEquals(Date.valueOf("2026-01-02"), new AppConnection(conn, String.format(sql, "data"), 7).readDate());
		assertEquals(0, new BigDecimal("2.5").compareTo(new AppConnection(conn, String.format(sql, "valor"), 7).readBigDecimal()));
		// Id 8 has a row with a NULL valor, which readAmount turns into ZERO, while no row at all
		// (id 9) gives null.
		assertEquals(Amount.ZERO, new AppConnection(conn, String.format(sql, "valor"), 8).readAmount());
		assertNull(new AppConnection(conn, String.format(sql, "valor"), 9).readAmount());
		assertTrue(new AppConnection(conn, String.format(sql, "1"), 8).exists());
		assertFalse(new AppConnection(conn, String.format(sql, "1"), 9).exists());
	}

	@Test
	public void atualizacoesContamLinhasEPrendemNaOrdem() throws Exception {
		assertEquals(1, conn.execute("insert into t (id, nome) values (?, ?)", new int[] { 1 }, new String[] { "a" }));
		// Array parameters bind in the order given, one placeholder each: valor=5, nome='b', id=1,
		// nome='a'. The count of 1 shows all four matched the row.
		assertEquals(1, AppConnection.executeUpdate("update t set valor = ?, nome = ? where id = ? and nome = ?",
				new int[] { 5 }, new String[] { "b" }, new int[] { 1 }, new String[] { "a" }));
		assertEquals(1, contar("valor = 5 and nome = 'b'"));
		assertEquals(1, new AppConnection(conn, "update t set valor = 6").executeUpdate());
		assertEquals(1, new AppConnection(conn, "delete from t").executeSQL());
		assertEquals(0, contar("1 = 1"));
	}

	@Test
	public void violacoesDeRegra() {
		inserir(1, "a", 1);
		conn.execute("insert into f values (1, 1)");
		// Each statement breaks one kind of constraint and should raise the matching RuleViolation
		// subclass; erro throws an SQLException with the given vendor code and SQLState.
		violacao(UniqueViolation.class, "insert into t (id, nome) values (1, 'b')");
		violacao(NotNullViolation.class, "insert into t (id) values (2)");
		violacao(CheckViolation.class, "insert into t (id, nome, valor) values (2, 'b', -1)");
		violacao(ParentKeyViolation.class, "insert into f values (2, 9)");
		violacao(ChildRecordViolation.class, "delete from t where id = 1");
		// Code 20000 with state 72000 is expected as CustomViolation, and an unknown code 99 with
		// state 23000 as the general RuleViolation.
		violacao(CustomViolation.class, "select erro(20000, '72000') from dual");
		violacao(RuleViolation.class, "select erro(99, '23000') from dual");
		// insertUnique reports a duplicate key as false instead of throwing.
		assertFalse(new AppConnection(conn, "insert into t (id, nome) values (?, ?)", 1, "b").insertUnique());
		assertTrue(new AppConnection(conn, "insert into t (id, nome) values (?, ?)", 2, "b").insertUnique());
		try {
			// Code 99 with state 72000 is no rule violation: it should surface as DebugException
			// and leave the root connection closed.
			new AppConnection(conn, "select erro(99, '72000') from dual").executeCheckedUpdate();
			fail();
		} catch (RuleViolation e) {
			fail();
		} catch (DebugException e) {
			assertTrue(conn.isClosed());
		}
	}

	/**
	 * Fails unless the exception class matches exactly and getSqlCommand returns the failing SQL
	 * text.
	 */
	private void violacao(Class<?> tipo, String sql) {
		try {
			new AppConnection(conn, sql).executeCheckedUpdate();
			fail(sql);
		} catch (RuleViolation e) {
			assertEquals(sql, tipo, e.getClass());
			assertEquals(sql, e.getSqlCommand());
		}
	}

	@Test
	public void transacaoComGerenciadorDoChamador() {
		final Connection jdbc = conn.getConnection();
		final StringBuilder chamadas = new StringBuilder();
		// The caller's TransactionManager receives commit and rollback and returns the JDBC
		// connection to go on with. The call log shows each reached it once, and the single row
		// left shows the second insert was undone.
		AppConnection tx = new AppConnection(jdbc, new TransactionManager() {
			public Connection commit() throws TransactionException {
				return fim("commit");
			}

			public Connection rollback() throws TransactionException {
				return fim("rollback");
			}

			private Connection fim(String qual) throws TransactionException {
				chamadas.append(qual).append(' ');
				try {
					if (qual.equals("commit"))
						jdbc.commit();
					else
						jdbc.rollback();
				} catch (SQLException e) {
					throw new TransactionException(e.getMessage());
				}
				return jdbc;
			}
		});
		tx.setAutoCommit(false);
		new AppConnection(tx, "insert into t (id, nome) values (1, 'a')").executeUpdate();
		tx.commit();
		new AppConnection(tx, "insert into t (id, nome) values (2, 'b')").executeUpdate();
		tx.rollback();
		assertEquals("commit rollback ", chamadas.toString());
		assertEquals(1, contar("1 = 1"));
	}

	@Test
	public void filhoQueFalhaDesfazEFechaOsPais() {
		conn.setAutoCommit(false);
		AppConnection filho = new AppConnection(conn);
		filho.execute("insert into t (id, nome) values (1, 'a')");
		try {
			// A child that fails to prepare its SQL rolls back the uncommitted insert and closes
			// the root; the DebugException names the SQL.
			new AppConnection(filho, "select * from nao_existe");
			fail();
		} catch (DebugException e) {
			assertTrue(e.getMessage().contains("select * from nao_existe"));
		}
		assertTrue(conn.isClosed());
		// conn is reopened so the count can run and the closing step after the test has an open
		// connection.
		conn = new AppConnection();
		assertEquals(0, contar("1 = 1"));
	}

	@Test
	public void persistOnSQLExceptionMantemOsPaisAbertos() {
		conn.setAutoCommit(false);
		// With persistOnSQLException set, the same failure leaves the root open and still outside
		// auto-commit, yet the count of 0 shows the pending insert was rolled back.
		conn.setPersistOnSQLException(true);
		inserir(1, "a", null);
		try {
			new AppConnection(conn, "select * from nao_existe");
			fail();
		} catch (DebugException e) {
		}
		assertFalse(conn.isClosed());
		assertFalse(conn.getAutoCommit());
		assertEquals(0, contar("1 = 1"));
	}

	@Test
	public void erro1000ListaOsCursoresAbertos() {
		// These two queries stay open, so when code 1000 is raised the message lists open cursors
		// grouped by SQL text with counts: 2x for these, 1x for the failing one.
		new AppConnection(conn, "select * from t");
		new AppConnection(conn, "select * from t");
		try {
			new AppConnection(conn, "select erro(1000, '72000') from dual").executeQuery();
			fail();
		} catch (DebugException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Estourou o limite de cursores abertos:\n2x: select * from t\n"));
			assertTrue(e.getMessage(), e.getMessage().contains("\n1x: select erro(1000, '72000') from dual"));
		}
	}

	@Test
	public void chamadaDeProcedimento() {
		inserir(1, "a", null);
		inserir(2, "b", null);
		inserir(3, "c", null);
		AppConnection cs = new AppConnection(conn);
		// The OUT parameter at index 1 takes the function result, read back as int, double and
		// text through the getCs methods.
		cs.prepareCall("{? = call soma(?, ?)}");
		cs.registerOutParameter(1, Types.INTEGER);
		cs.setInt(2, 3);
		cs.setInt(3, 4);
		cs.execute();
		assertEquals(7, cs.getCsInt(1));
		assertEquals(7.0, cs.getCsDouble(1), 0);
		assertEquals("7", cs.getCsString(1));
		cs.prepareCall("{? = call lista(?)}");
		// A cursor OUT parameter makes execute return true and lets next and getString walk the
		// rows it returns, ids 2 and 3 here.
		cs.registerOutParameter(1, AppConnection.ORACLE_TYPES_CURSOR);
		cs.setInt(2, 2);
		assertTrue(cs.execute());
		StringBuilder nomes = new StringBuilder();
		while (cs.next())
			nomes.append(cs.getString("nome"));
		assertEquals("bc", nomes.toString());
		cs.setQuery("update t set nome = 'x' where id = 1");
		assertFalse(cs.execute()); // o cursor da chamada anterior não vale mais
	}

	@Test
	public void apagaLinhaPelaConsulta() {
		inserir(1, "a", null);
		inserir(2, "b", null);
		AppConnection cn = new AppConnection(conn);
		// An updatable query lets deleteRow remove the current row from the table, so only id 1
		// goes.
		cn.setUpdateableQuery("select id, nome from t where id = ?");
		cn.setInt(1, 1);
		cn.executeQuery();
		assertTrue(cn.next());
		cn.deleteRow();
		cn.close();
		assertEquals(0, contar("id = 1"));
		assertEquals(1, contar("id = 2"));
	}

	@Test
	public void valoresGrandes() throws Exception {
		// 70000 bytes go to the blob column and the 9000 lines of text to the clob.
		byte[] bytes = new byte[70000];
		Arrays.fill(bytes, (byte) 7);
		StringBuilder texto = new StringBuilder();
		for (int i = 0; i < 9000; i++)
			texto.append("linha ").append(i).append('\n');
		new AppConnection(conn, "insert into t (id, nome, dados, texto) values (1, 'a', ?, ?)",
				bytes, texto.toString()).executeUpdate();
		inserir(2, "b", null);
		AppConnection cn = new AppConnection(conn, "select dados, texto from t order by id");
		cn.executeQuery();
		cn.next();
		assertArrayEquals(bytes, cn.getBytes(1));
		assertEquals(texto.toString(), cn.getClobString("texto"));
		cn.next();
		// On the NULL row the byte, stream and reader getters give null, while getClobString and
		// getLongString give an empty string.
		assertNull(cn.getBytes("dados"));
		assertNull(cn.getInputStream(1));
		assertNull(cn.getReader(2));
		assertEquals("", cn.getClobString(2));
		assertEquals("", cn.getLongString("texto"));
		// Running the query again starts over at the first row, so the streams can be read.
		cn.executeQuery();
		cn.next();
		assertEquals(7, cn.getInputStream("dados").read());
		assertEquals('l', cn.getReader("texto").read());
		assertEquals(texto.toString(), cn.getLongString(2));
	}

	@Test
	public void cacheDeComandos() {
		AppConnection a = conn.getStatement("k", "select * from t");
		// The cache returns the same child for a key and ignores the second SQL text; close(key)
		// drops it, so the next call builds a new one.
		assertSame(a, conn.getStatement("k", "select 1 from dual"));
		conn.close("k");
		assertTrue(conn.getStatement("k", "select * from t") != a);
		// With the key cached again, the empty SQL is ignored and b runs select * from t.
		AppConnection b = conn.getStatement("k", "");
		b.executeQuery();
		conn.close();
		try {
			b.next(); // fechado pela raiz, o filho não tem mais resultado
			fail();
		} catch (NullPointerException e) {
		}
	}

	@Test
	public void listaColunas() throws Exception {
		List<Statement> preparados = new ArrayList<Statement>();
		Connection c = conn.getConnection();
		// A proxy over the JDBC connection records each Statement it hands out, so the test can
		// check that getColumns closes the one it used.
		Connection espia = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { Connection.class }, (proxy, metodo, args) -> {
					Object resultado = metodo.invoke(c, args);
					if (resultado instanceof Statement)
						preparados.add((Statement) resultado);
					return resultado;
				});
		assertEquals(Arrays.asList("ID", "NOME", "VALOR", "DATA", "DADOS", "TEXTO"),
				new AppConnection(espia).getColumns("t"));
		assertTrue(preparados.get(0).isClosed());
		try {
			conn.getColumns("nao_existe");
			fail();
		} catch (DebugException e) {
			assertTrue(e.getMessage().startsWith("Erro ao listar colunas da tabela nao_existe."));
		}
	}

	@Test
	public void formatString() {
		// An acute accent becomes a doubled single quote inside quotes, and null and empty text
		// both become the keyword NULL.
		assertEquals("'O''Brien'", AppConnection.formatString("O´Brien"));
		assertEquals("NULL", AppConnection.formatString(null));
		assertEquals("NULL", AppConnection.formatString(""));
	}

	@Test
	public void erroNomeiaComandoParametrosECampo() {
		inserir(1, "abc", null);
		AppConnection cn = new AppConnection(conn, "select nome from t where id = ? and nome = ?", 1, "abc");
		cn.executeAndNext1();
		try {
			cn.getInt("nome");
			fail();
		} catch (DebugException e) {
			// The message ends with the SQL, the parameters with text quoted, and the field being
			// read; the field name is also kept in getSQLExceptionData.
			assertTrue(e.getMessage(), e.getMessage().endsWith(
					"\nselect nome from t where id = ? and nome = ?\nParameters: 1, 'abc'\nField: nome"));
			assertEquals("nome", e.getSQLExceptionData().field);
		}
	}

	@Test
	public void registraComandosNoLog() {
		StringWriter log = new StringWriter();
		StringWriter colunas = new StringWriter();
		Logger logger = Logger.getLogger(AppConnection.class);
		Logger trace = Logger.getLogger("AppConnectionTrace");
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		WriterAppender appenderTrace = new WriterAppender(new SimpleLayout(), colunas);
		logger.addAppender(appender);
		logger.setLevel(Level.DEBUG);
		trace.addAppender(appenderTrace);
		trace.setLevel(Level.DEBUG);
		// The AppConnection logger records statements at DEBUG with their parameters unquoted. The
		// AppConnectionTrace logger records each row's column reads as one line, such as [1]: 1;
		// [nome]: a.
		try {
			inserir(1, "a", 2);
			inserir(2, "b", 3);
			AppConnection cn = new AppConnection(conn, "select id, nome from t order by id");
			cn.executeQuery();
			while (cn.next()) {
				cn.getInt(1);
				contar("id = 0"); // outra conexão lendo no meio não mistura as colunas da linha
				cn.getString("nome");
			}
			cn.close();
		} finally {
			// Removing the appenders and resetting the levels keeps this logging out of later
			// tests.
			logger.removeAppender(appender);
			logger.setLevel(null);
			trace.removeAppender(appenderTrace);
			trace.setLevel(null);
		}
		assertTrue(log.toString(), log.toString().contains(
				"DEBUG - insert into t (id, nome, valor) values (?, ?, ?)\n\tParameters: 1, a, 2"));
		assertTrue(colunas.toString(), colunas.toString().contains("DEBUG - [1]: 1; [nome]: a\n"));
		assertTrue(colunas.toString(), colunas.toString().contains("DEBUG - [1]: 2; [nome]: b\n"));
	}
}
