/*
 * Checks the SQL text and parameter order that the Tabela builders produce for insert, update and
 * delete, and the DebugException raised when no field is set. It also checks their results against
 * the database and the dump output.
 */
package br.com.selberix.systextil.connection.querybuilder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import br.com.selberix.systextil.connection.AppConnection;
import br.com.selberix.systextil.connection.BaseTeste;
import br.com.selberix.systextil.connection.DebugException;

public class TabelaTest extends BaseTeste {

	private final Tabela t = new Tabela("t");

	/**
	 * Builds the query and compares both its SQL text and its parameter array.
	 */
	private void assertQuery(String sql, Object[] parametros, QueryBuilder builder) {
		Query q = builder.buildQuery();
		assertEquals(sql, q.getSql());
		assertArrayEquals(parametros, q.getParametros());
	}

	@Test
	public void textoEOrdemDosParametros() {
		// Setting a again adds no column: a keeps its first place, and only a and b appear, with
		// values 1 and 2.
		assertQuery("insert into t ( \na, b\n) VALUES ( \n?, ?)", new Object[] { 1, 2 },
				t.insert().set("a", 1).set("b", 2).set("a", 3).set("a", 1));
		assertQuery("update t set a= ? , b= ?  where id = ?", new Object[] { 1, 2, 9 },
				t.update().set("a", 1).set("b", 2).where("id = ?", 9));
		assertQuery("update t set a= ? ", new Object[] { 1 }, t.update().set("a", 1));
		assertQuery("delete from t where id = ? or id = ?", new Object[] { 8, 9 }, t.delete().where("id = ? or id = ?", 8, 9));
		// Without where, delete has no clause and no parameters.
		assertQuery("delete from t", new Object[0], t.delete());
	}

	@Test
	public void semCampoLancaDebugException() {
		try {
			t.insert().buildQuery();
			fail();
		} catch (DebugException e) {
			assertEquals("Nenhum campo foi especificado para o insert", e.getMessage());
		}
		try {
			// where throws at once when no field was set, before any build.
			t.update().where("id = 1");
			fail();
		} catch (DebugException e) {
			assertEquals("Nenhum campo foi especificado para o update.", e.getMessage());
		}
	}

	@Test
	public void executaNoBanco() {
		assertTrue(t.insert().set("id", 1).set("nome", "a").execute(conn));
		// Id 1 exists, so insertUnique returns false rather than throwing.
		assertFalse(t.insertUnique().set("id", 1).set("nome", "b").execute(conn));
		assertTrue(t.insertUnique().set("id", 2).set("nome", "b").execute(conn));
		// With no where the update touches every row, giving both rows valor 5.
		assertTrue(t.update().set("valor", 5).execute(conn));
		assertTrue(t.update().set("nome", "c").where("id = ?", 2).execute(conn));
		assertFalse(t.delete().where("nome = ?", "x").execute(conn));
		assertTrue(t.delete().where("nome = ?", "c").execute(conn));
		// Row 2, renamed c, was deleted, leaving a with valor 5.
		assertEquals("a5", new AppConnection(conn, "select nome || valor from t").readString());
		assertTrue(t.delete().execute(conn));
		assertFalse(new AppConnection(conn, "select 1 from t").exists());
	}

	@Test
	public void dumpMostraComandoEParametros() {
		PrintStream saida = System.out;
		ByteArrayOutputStream texto = new ByteArrayOutputStream();
		// dump writes to System.out, so its output is captured here and restored in the finally
		// block.
		System.setOut(new PrintStream(texto));
		try {
			t.insert().set("a", 1).set("b", "x").dump();
		} finally {
			System.setOut(saida);
		}
		assertEquals("Sql: insert into t ( \na, b\n) VALUES ( \n?, ?)\nParams: [1, x]\n", texto.toString());
	}
}
