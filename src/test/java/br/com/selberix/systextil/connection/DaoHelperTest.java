/*
 * Tests DaoHelper on table t with an IDAO that names the table and key columns and parses rows
 * into Registro, plus a second IDAO over a two-column key. It covers listing rows as objects,
 * reads, existence checks and deletes by key, inserts and updates built from DTO fields, and the
 * SQL those builders produce.
 */
package br.com.selberix.systextil.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import org.junit.Test;

public class DaoHelperTest extends BaseTeste {

	public static class Registro {
		public int id;
		public String nome;
		public Amount valor;

		Registro(int id, String nome, double valor) {
			this.id = id;
			this.nome = nome;
			this.valor = Amount.toAmount(valor);
		}
	}

	public static class Par {
		public int a;
		public int b;
		public String nome;

		Par(int a, int b, String nome) {
			this.a = a;
			this.b = b;
			this.nome = nome;
		}
	}

	/**
	 * Counts parse calls, so the listing test can show each row is parsed once.
	 */
	private int feitos;

	private final IDAO<Registro> dao = new IDAO<Registro>() {
		public String getTableName() {
			return "t";
		}

		public String[] listPrimaryKeys() {
			return new String[] { "id" };
		}

		public Registro parse(AppConnection cn) {
			feitos++;
			return new Registro(cn.getInt("id"), cn.getString("nome"), cn.getDouble("valor"));
		}
	};

	private final Maker<Registro> maker = new Maker<Registro>() {
		public Registro make(AppConnection cn) {
			return dao.parse(cn);
		}
	};

	/**
	 * Key values passed to get, exist and delete follow this key order, a then b.
	 */
	private final IDAO<Par> parDao = new IDAO<Par>() {
		public String getTableName() {
			return "par";
		}

		public String[] listPrimaryKeys() {
			return new String[] { "a", "b" };
		}

		public Par parse(AppConnection cn) {
			return new Par(cn.getInt("a"), cn.getInt("b"), cn.getString("nome"));
		}
	};

	private void tresRegistros() {
		inserir(1, "a", 1);
		inserir(2, "b", 2);
		inserir(3, "c", 3);
	}

	private String nomes(DataReader<Registro> leitor) {
		StringBuilder nomes = new StringBuilder();
		for (Registro r : leitor)
			nomes.append(r.nome);
		return nomes.toString();
	}

	@Test
	public void listaLinhasComoObjetos() {
		tresRegistros();
		DataReader<Registro> leitor = DaoHelper.list(dao, maker, conn);
		assertTrue(leitor.hasNext());
		// A second hasNext neither skips nor parses a row: the names still read abc and feitos
		// ends at 3.
		assertTrue(leitor.hasNext());
		assertEquals("abc", nomes(leitor));
		assertEquals(3, feitos);
		assertEquals(3, leitor.recordCount());
		try {
			// After the last row, next throws NoSuchElementException.
			leitor.next();
			fail();
		} catch (NoSuchElementException e) {
		}
		// The extra where text may carry its own parameters after it.
		assertEquals("bc", nomes(DaoHelper.list(dao, maker, conn, "valor > 1")));
		assertEquals("c", nomes(DaoHelper.list(dao, maker, conn, "id > ? and nome <> ?", 1, "b")));
		assertEquals("b", nomes(DaoHelper.list("select * from t where nome = ?", maker, conn, "b")));
	}

	@Test
	public void daoPelaChave() {
		tresRegistros();
		assertEquals("b", DaoHelper.get(dao, conn.duplicate(), 2).nome);
		assertNull(DaoHelper.get(dao, conn, 9));
		assertEquals("b", DaoHelper.getBy(dao, conn, "id = 2").nome);
		assertEquals("c", DaoHelper.getBy(dao, conn, "nome = ?", "c").nome);
		assertNull(DaoHelper.getBy(dao, conn, "id = 9"));
		// This form takes a full select; only row a has valor below 2.
		assertEquals("a", DaoHelper.getBy("select * from t where valor < ?", dao, conn, 2).nome);
		assertTrue(DaoHelper.exist(dao, conn, 2));
		assertTrue(DaoHelper.delete(dao, conn, 2));
		assertFalse(DaoHelper.exist(dao, conn, 2));
		// delete returns false when no row had that key.
		assertFalse(DaoHelper.delete(dao, conn, 2));
	}

	@Test
	public void chaveDeDuasColunas() {
		conn.execute("create table par (a number(9), b number(9), nome varchar2(20), primary key (a, b))");
		DaoHelper.dynamicInsert(parDao, conn, new Par(1, 1, "x"));
		DaoHelper.dynamicInsert(parDao, conn, new Par(1, 2, "y"));
		assertEquals("y", DaoHelper.get(parDao, conn, 1, 2).nome);
		assertTrue(DaoHelper.dynamicUpdate(parDao, conn, new Par(1, 2, "z")));
		assertEquals("x", DaoHelper.get(parDao, conn, 1, 1).nome);
		assertEquals("z", DaoHelper.get(parDao, conn, 1, 2).nome);
		assertTrue(DaoHelper.delete(parDao, conn, 1, 1));
		assertFalse(DaoHelper.exist(parDao, conn, 1, 1));
		assertTrue(DaoHelper.exist(parDao, conn, 1, 2));
	}

	@Test
	public void escritasDoDto() {
		assertTrue(DaoHelper.dynamicInsert(dao, conn, new Registro(1, "a", 1.5)));
		// An existing key makes this return false instead of throwing.
		assertFalse(DaoHelper.dynamicInsertIgnoreUnique(dao, conn, new Registro(1, "b", 2)));
		assertTrue(DaoHelper.dynamicInsertIgnoreUnique(dao, conn, new Registro(2, "b", 2)));
		// The trailing names are fields left out: nome becomes c while valor keeps 1.5, and the
		// row is found by the id key.
		assertTrue(DaoHelper.dynamicUpdate(dao, conn, new Registro(1, "c", 3), "valor"));
		assertEquals(1, contar("id = 1 and nome = 'c' and valor = 1.5"));
		// Updates the row matching nome = 'b' from the DTO, leaving out id, so row 2 keeps its id
		// and takes nome d and valor 4.
		assertTrue(DaoHelper.dynamicUpdate(conn, "t", new Registro(0, "d", 4), "nome = ?", new Object[] { "b" }, "id"));
		assertEquals(1, contar("id = 2 and nome = 'd' and valor = 4"));
		// No row has key 9, so the update reports false.
		assertFalse(DaoHelper.dynamicUpdate(dao, conn, new Registro(9, "e", 5)));
	}

	@Test
	public void montaComandosDoDto() {
		Registro r = new Registro(1, "a", 2);
		Map<String, Object> mapa = new LinkedHashMap<String, Object>();
		mapa.put("id", 1);
		mapa.put("nome", "a");
		mapa.put("valor", Amount.TWO);
		assertEquals(mapa, DaoHelper.dto2Map(r));
		// Leaving out nome and valor keeps only id; outro is not a field of Registro and causes no
		// error.
		assertEquals("insert into t ( \nid\n) VALUES ( \n?)", DaoHelper.buildInsert("t", r, "nome", "valor", "outro").buildQuery().getSql());
		// Only nome remains in the set list once id and valor are left out.
		assertEquals("update t set nome= ?  where id = ?",
				DaoHelper.buildUpdate("t", r, "id = ?", new Object[] { 1 }, "id", "valor").buildQuery().getSql());
	}
}
