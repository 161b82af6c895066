/*
 * Publishes an H2 data source under the default JNDI name and under jdbc/outro in an in-memory
 * JNDI context. It then checks that new AppConnection() without the URL property and
 * getNewJndiConnection by name both reach the test database, and that an unbound name fails.
 */
package br.com.selberix.systextil.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

/**
 * O simple-jndi faz o papel do servidor de aplicação, que publica o DataSource no nome JNDI.
 */
public class JndiTest extends BaseTeste {

	private static final String JNDI = "java:comp/env/jdbc/application/systextil";

	@Test
	public void conexaoPeloJndi() throws Exception {
		inserir(1, "a", null);
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
		System.setProperty("org.osjava.sj.jndi.shared", "true");
		JdbcDataSource ds = new JdbcDataSource();
		// Only the URL prefix changes, so the data source opens the same in-memory database and
		// sees the row inserted above.
		ds.setURL(url.replace("oraclestub", "h2") + ";MODE=Oracle");
		InitialContext ctx = new InitialContext();
		ctx.bind(JNDI, ds);
		ctx.bind("jdbc/outro", ds);
		System.clearProperty("systextil.jdbc.url");
		try {
			AppConnection padrao = new AppConnection();
			assertEquals("a", new AppConnection(padrao, "select nome from t").readString());
			padrao.close();
			AppConnection outro = AppConnection.getNewJndiConnection("jdbc/outro");
			assertEquals("a", new AppConnection(outro, "select nome from t").readString());
			outro.close();
			assertTrue(outro.getConnection().isClosed());
			try {
				AppConnection.getNewJndiConnection("jdbc/nenhum");
				fail();
			} catch (DebugException e) {
				assertTrue(e.getMessage().startsWith("Database connection failed"));
			}
		} finally {
			// The shared context would otherwise keep these bindings for later tests.
			ctx.unbind(JNDI);
			ctx.unbind("jdbc/outro");
			System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
		}
	}
}
