/*
 * Opens a JDBC Connection from the systextil.jdbc url, user, password and driver system
 * properties. It returns null when the url property is unset. The driver class is loaded only if
 * one is named, and both loading and connection failures are rethrown as RuntimeException.
 */
package br.com.selberix.systextil.connection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DefaultConnection {
	private final static String URL_PROPERTY = "systextil.jdbc.url";
	private final static String USER_PROPERTY = "systextil.jdbc.user";
	private final static String PASSWORD_PROPERTY = "systextil.jdbc.password";
	private final static String DRIVER_PROPERTY = "systextil.jdbc.driver";
	
	private DefaultConnection() {}
	
	static Connection getNew() {
		Connection result = null;
		String url = System.getProperty(URL_PROPERTY);
		if (url == null)
			return null;
		String user = System.getProperty(USER_PROPERTY);
		String password = System.getProperty(PASSWORD_PROPERTY);
		String driver = System.getProperty(DRIVER_PROPERTY);
		try {
			if (driver != null)
				Class.forName(driver);
		} catch (ClassNotFoundException ex) {
			throw new RuntimeException("Driver not found: " + driver);
		}
		try {
			result = DriverManager.getConnection(url, user, password);
		} catch (SQLException e) {
			// Only the message is carried over, so the SQLException's state and error code are not
			// kept in the thrown RuntimeException.
			throw new RuntimeException(e.getMessage());
		}
		return result;
	}
}
