/*
 * Stand-in for the Oracle database, which cannot be had here. A java.sql.Driver for URLs
 * "jdbc:oraclestub:<H2 database>", e.g. jdbc:oraclestub:mem:teste, that opens that H2 database in
 * Oracle mode (rownum, dual) and hands every call on to it. Only what Oracle does differently and
 * the library relies on is changed:
 * - an SQLException carries Oracle's vendor code in place of H2's (unique key 1, not null 1400,
 *   check 2290, parent key 2291, child record 2292); message and SQLState are kept;
 * - a CallableStatement with an OUT parameter registered as -10 (Oracle's REF CURSOR) answers
 *   false to execute() and hands the call's result set back from getObject(that index).
 * The database outlives its last connection, as a server's does (DB_CLOSE_DELAY=-1).
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleStandInDriver implements Driver {

	public static final String PREFIX = "jdbc:oraclestub:";
	private static final int ORACLE_CURSOR = -10;
	private static final Map<Integer, Integer> ORACLE_CODES = new HashMap<Integer, Integer>();

	static {
		ORACLE_CODES.put(23505, 1);
		ORACLE_CODES.put(23502, 1400);
		ORACLE_CODES.put(23513, 2290);
		ORACLE_CODES.put(23506, 2291);
		ORACLE_CODES.put(23503, 2292);
		try {
			DriverManager.registerDriver(new OracleStandInDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		String h2Url = "jdbc:h2:" + url.substring(PREFIX.length()) + ";MODE=Oracle;DB_CLOSE_DELAY=-1";
		return (Connection) wrap(Connection.class, new org.h2.Driver().connect(h2Url, info));
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	/** Wraps a java.sql object so that what it hands back is wrapped too. */
	private static Object wrap(Class<?> type, Object target) {
		if (target == null)
			return null;
		return Proxy.newProxyInstance(OracleStandInDriver.class.getClassLoader(),
				new Class<?>[] { type }, new Handler(target));
	}

	private static class Handler implements InvocationHandler {

		private final Object target;
		private int cursorIndex;
		private ResultSet cursor;

		Handler(Object target) {
			this.target = target;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			if (name.equals("equals"))
				return proxy == args[0];
			if (name.equals("hashCode"))
				return System.identityHashCode(proxy);
			if (name.equals("registerOutParameter") && args[1].equals(ORACLE_CURSOR))
				cursorIndex = (Integer) args[0];
			if (cursorIndex != 0 && name.equals("getObject") && args.length == 1
					&& args[0].equals(cursorIndex))
				return cursor;
			Object result;
			try {
				result = method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw oracleCode(e.getCause());
			}
			if (cursorIndex != 0 && name.equals("execute") && Boolean.TRUE.equals(result)) {
				cursor = ((CallableStatement) target).getResultSet();
				return false;
			}
			Class<?> type = method.getReturnType();
			if (type.isInterface() && type.getPackage().getName().equals("java.sql"))
				return wrap(type, result);
			return result;
		}

		private static Throwable oracleCode(Throwable e) {
			if (!(e instanceof SQLException))
				return e;
			SQLException ex = (SQLException) e;
			Integer code = ORACLE_CODES.get(ex.getErrorCode());
			return code == null ? ex : new SQLException(ex.getMessage(), ex.getSQLState(), code, ex);
		}
	}
}
