/*
 * Wraps one JDBC connection together with a single current prepared or callable statement and its
 * result set. Typed setters bind parameters and also record them for logs and error data, while
 * typed getters note the column being read and add its value to a per-row trace. An instance built
 * with the AppConnection(AppConnection) constructor becomes a child: it shares its parent's
 * connection, transaction manager, open-statement set, command counters and statement cache, and a
 * root is one built with no parent. The usual order of calls is setQuery, setUpdateableQuery or
 * prepareCall first, then setters with 1-based indexes, then an execute method, then next() and
 * getters, and close() last. Most methods send a SQLException through closeAndThrow, which rolls
 * back, closes this instance and its parents, and throws a DebugException.
 */
package br.com.selberix.systextil.connection;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Being Closeable lets an instance sit in try-with-resources. close() on a child frees only the
 * child's statement and leaves the shared connection open.
 */
public class AppConnection implements Closeable {

  // Constantes que identificam o parâmetro de saída de um metodo que retorna
  // um cursor oracle
  //
  public static final int ORACLE_TYPES_CURSOR = -10;
  /**
   * Set by the constructors and replaced by replaceConnection after a commit or rollback.
   * getConnection opens a connection here when this is still null.
   */
  private Connection conn = null;
  /**
   * The statement most recently prepared, or null after closeStatement. After prepareCall it is
   * the same object as cst.
   */
  private PreparedStatement st = null;
  /**
   * Set only by prepareCall. registerOutParameter and the getCs getters need it, so they require
   * prepareCall to have run first.
   */
  private CallableStatement cst = null;
  /**
   * Comes from executeQuery, from execute, or from a cursor OUT parameter. next() and the row
   * getters read it.
   */
  private ResultSet rs = null;
  /**
   * Counts the next() calls that returned true. It is reset to zero when a statement is prepared
   * and when it is executed.
   */
  private int recordCount;
  //
  private String query = null;
  public String getQuery() {
    return query;
  }
  /**
   * Holds the last column a getter asked for: its name, or its index as text. It is cleared by
   * next, by preparing and by execute, and it goes into SQLExceptionData so that an error report
   * names the column being read.
   */
  private String field = null;
  /**
   * True when the Connection came from a parent or from a caller. close() then leaves the
   * connection open, and only an owning instance closes it.
   */
  private final boolean inheritsConnection;
  //
  private boolean persistOnSQLException = false;
  // Indice do output parameter do tipo ORACLE_TYPES_CURSOR
  // 0 quando não há
  private int oracleCursorOutputParameter = 0;
  //
  private final AppConnection parentAppConnection;
  /**
   * Shared by reference with every child. A null argument at construction gives a root an
   * InternalTransactionManager bound to its own conn field.
   */
  private final TransactionManager transactionManager;
  /**
   * Keyed by the caller's key and shared across the tree, so getStatement called from any member
   * returns the same cached child. The root's close() closes every child in it.
   */
  private final HashMap<Object, AppConnection> statementsCache;
  /**
   * Holds every open statement in the tree. setGenericQuery adds one after a successful prepare
   * and closeStatement removes it, so the root's close() can close whatever is still open.
   */
  private final HashSet<Statement> statements;
  //
  private final HashMap<String, SQLCommandCounter> commands;
  //
  private final ArrayList<Object> params = new ArrayList<Object>();
  /**
   * Returns a new array of the values bound since the last prepare, in the order the setters were
   * called rather than by index.
   */
  public Object[] getParams() {
    return params.toArray();
  }
  //
  private final static Logger logger;
  /**
   * Both loggers stay null when the log4j classes are missing at class load. Every use checks for
   * null first.
   */
  private final static Logger traceLogger;
  //
  private final StringBuilder columnsLogger = new StringBuilder();
  //
  private int fetchLoop;
  /**
   * The interrupt check in next() runs on every 200th call. For example, fetchLoop wraps from 199
   * to 0, and that call checks the thread's interrupt flag.
   */
  private static final int FETCH_INTERVAL = 200;
  //
  static {
    // Local variables let the final fields be assigned exactly once, whether or not getLogger
    // threw NoClassDefFoundError.
    Logger newLogger = null;
    Logger newTraceLogger = null;
    try {
      newLogger = Logger.getLogger(AppConnection.class);
      newTraceLogger = Logger.getLogger("AppConnectionTrace");
    }
    catch (java.lang.NoClassDefFoundError ex) { }
    logger = newLogger;
    traceLogger = newTraceLogger;
  }
  /**
   * The JNDI name that newConnection tries before falling back to DefaultConnection.
   */
  private static final String JNDI = "java:comp/env/jdbc/application/systextil";

  /**
   * Opens a connection on the first call if conn is null and keeps it for later calls. The copy
   * constructor calls this on the parent, so making a child can open the parent's connection.
   */
  public final Connection getConnection() {
    Connection conn;
    if (this.conn != null) {
      conn = this.conn;
    }
    else {
      this.conn = conn = newConnection();
    }
    return conn;
  }

  /**
   * Owns the new JDBC connection, as new AppConnection() does: close() on the result closes it.
   */
  public static AppConnection getNewJndiConnection(String jndi) {
    // The instance owns the connection and is a root. A failure in either the naming lookup or the
    // connect becomes a DebugException carrying the exception's text.
    try {
      return new AppConnection(false, newJndiConnection(jndi), null);
    }
    catch (Exception ex) {
      throw new DebugException("Database connection failed: " + ex);
    }
  }

  /**
   * Makes a fresh InitialContext on each call. A name that is not bound raises NamingException,
   * and a bound object that is not a DataSource fails the cast.
   */
  private static Connection newJndiConnection(String jndi)
          throws NamingException, SQLException
  {
    Context ctx = new InitialContext();
    DataSource ds = (DataSource) ctx.lookup(jndi);
    return ds.getConnection();
  }

  /**
   * Tries the JNDI data source first. A NamingException, as when no naming context is available,
   * falls back to DefaultConnection.getNew(), and a null from that raises ContextException. A
   * SQLException is reported through its cause's message, or through its own message when it has
   * no cause.
   */
  public static Connection newConnection() {
    try {
      return newJndiConnection(JNDI);
    }
    catch (NamingException e) {
      Connection conn = DefaultConnection.getNew();
      if (conn == null) {
        throw new ContextException();
      }
      else {
        return conn;
      }
    }
    catch (SQLException e) {
      Throwable cause = e.getCause();
      if (cause == null) {
        cause = e;
      }
      throw new DebugException("Database connection failed: " + cause.getMessage());
    }
  }

  /**
   * Every other constructor ends here. Sharing happens only through the collections and the
   * manager passed in; none of them are copied.
   */
  private AppConnection(boolean inheritsConnection
          , Connection conn
          , AppConnection parentConn
          , TransactionManager transactionManager
          , HashSet<Statement> statements
          , HashMap<String, SQLCommandCounter> commands
          , HashMap<Object, AppConnection> statementsCache
  ) {
    this.conn = conn;
    this.parentAppConnection = parentConn;
    this.inheritsConnection = inheritsConnection;
    // InternalTransactionManager is an inner class, so it commits or rolls back whatever this.conn
    // holds at the moment of the call.
    this.transactionManager = transactionManager == null ? new InternalTransactionManager()
            : transactionManager;
    this.statements = statements;
    this.commands = commands;
    this.statementsCache = statementsCache;
  }

  /**
   * Creates new shared collections and no parent, so the instance becomes the root of its own
   * tree.
   */
  private AppConnection(boolean inheritsConnection
          , Connection conn
          , TransactionManager tm) {
    this(inheritsConnection, conn, null, tm,
            new HashSet<Statement>(), new HashMap<String, SQLCommandCounter>()
            ,
            new HashMap<Object, AppConnection>()
    );
  }

  /**
   * Owns a newly opened connection (inheritsConnection is false), so close() closes it.
   */
  public AppConnection() {
    this(false, newConnection(), null);
  }

  // Recebe um parentAppConn já existente
  public AppConnection(AppConnection appConn) {
    // The child has inheritsConnection true, so closing it leaves the connection open. Because the
    // collections are shared, statements the child opens are still closed by the root's close().
    this(true, appConn.getConnection(), appConn, appConn.transactionManager
            , appConn.statements, appConn.commands
            , appConn.statementsCache
    );
    // The flag is copied once, at construction. Changing it on the parent later does not reach
    // children made earlier.
    this.persistOnSQLException = appConn.persistOnSQLException;
  }

  /**
   * A child of this connection, as the AppConnection(AppConnection) constructor makes one.
   */
  public AppConnection duplicate() {
    // The child shares the connection and can run its own statement while this one keeps its
    // result set open.
    return new AppConnection(this);
  }

  public AppConnection(AppConnection conn, String sql) {
    // Prepares the SQL read-only and forward-only, ready for parameters.
    this(conn); 
    setQuery(sql);
  }

  public AppConnection(AppConnection appConn, String query, Object... params) {
    this(appConn, query);
    // Binds the values in order starting at index 1, picking the setter from each value's runtime
    // type.
    setParameters(params);
  }

  public AppConnection(Connection conn, TransactionManager tm) {
    // Wraps a connection from the caller without owning it, so close() never closes it. With no
    // parent it is still a root, and close() closes the tree's statements and cached children.
    this(true, conn, tm);
  }

  public AppConnection(Connection conn) {
    this(conn, null);
  }

  /**
   * Runs at once and leaves the result set positioned before the first row, ready for next().
   */
  public AppConnection(String query) {
    this();
    executeQuery(query);
  }

  public AppConnection(String query, int id) {
    this();
    setQuery(query);
    // Binds id as parameter 1, so the query must have exactly one placeholder for it.
    setInt(1, id);
    executeQuery();
  }

  public AppConnection(String query, String id) {
    this();
    setQuery(query);
    setString(1, id);
    executeQuery();
  }

  /**
   * When true, forceRollback leaves autocommit off, and closeAll closes this instance only instead
   * of also closing its parents.
   */
  public void setPersistOnSQLException(boolean persist) {
    persistOnSQLException = persist;
  }

  /**
   * Works directly on the conn field, so a connection must already be set.
   */
  public void setAutoCommit(boolean autoCommit) {
    try {
      conn.setAutoCommit(autoCommit);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
  }

  public boolean getAutoCommit() {
    boolean result = false;
    try {
      result = conn.getAutoCommit();
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
    return result;
  }

  /**
   * The transaction manager returns the connection to use afterwards. replaceConnection stores it
   * in this instance and its ancestors, but not in children made earlier.
   */
  public void commit() {
    try {
      replaceConnection(transactionManager.commit());
    }
    catch (TransactionException e) {
      closeAndThrow(e);
    }
  }

  /**
   * Does nothing under autocommit. A SQLException becomes a DebugException without closing
   * anything, unlike closeAndThrow.
   */
  public void rollback() {
    try {
      if (!conn.getAutoCommit()) {
        replaceConnection(transactionManager.rollback());
      }
    }
    catch (SQLException e) {
      throw new DebugException(getSQLExceptionData(e));//TODO: propagar a exception original e nao outra exception nova
    }
  }

  /**
   * Called only by closeAll. Any exception is printed and dropped, so the error that started the
   * close is the one thrown. Autocommit is turned back on unless persistOnSQLException is set.
   */
  private void forceRollback() {
    try {
      if (!conn.getAutoCommit()) {
        replaceConnection(transactionManager.rollback());
        if (!persistOnSQLException) {
          conn.setAutoCommit(true);
        }
      }
    }
    catch (Exception e) {
      System.err.println("Ignored on rollback: " + e.toString());
    }
  }

  /**
   * A null st means there is nothing to close, so repeated calls do nothing. The order is: close
   * the result set, drop the statement from the shared set, close it, lower its command counter,
   * then clear st and rs. The pending row trace is flushed last.
   */
  private void closeStatement() {
    if (st == null) {
      return;
    }
    try {
      if (rs != null) {
        rs.close();
      }
      statements.remove(st);
      st.close();
      SQLCommandCounter.sub(commands, query);
      st = null;
      rs = null;
      logarColunas();
      columnsLogger.setLength(0);
    }
    catch (SQLException e) {
      System.err.println("Ignored on closing: " + e.getMessage().trim());
    }
  }

  /**
   * Closes this instance's statement first. Only a root then closes every statement in the shared
   * set and every cached child; a cached child has a parent, so it does not recurse. The
   * connection is closed only when this instance owns it.
   */
  @Override
  public void close() {
    closeStatement();
    try {
      if (parentAppConnection == null) {
        for (Statement stt : statements) {
          stt.close();
        }
        for (AppConnection cn : statementsCache.values()) {
          cn.close();
        }
      }
      if (!inheritsConnection) {
        conn.close();
      }
    }
    catch (SQLException e) {
      System.err.println("Ignored on closing: " + e.getMessage().trim());
    }
  }

  /**
   * Rolls back before closing so nothing half-done is committed later on a shared connection. It
   * then climbs the parent chain, and the root's close() closes the statements and, if owned, the
   * connection. It stops at the first instance with persistOnSQLException set.
   */
  private void closeAll() {
    forceRollback();
    close();
    if (persistOnSQLException) {
      return;
    }
    if (parentAppConnection != null) {
      parentAppConnection.closeAll();
    }
  }

  /**
   * Flushes the trace of values read from the previous row and clears field. recordCount grows
   * only when a row is returned. A SQLException closes the tree and throws.
   */
  public boolean next() {
    // Verifica a interrupção da thread a cada FETCH_INTERVAL registros
    if (((fetchLoop = (fetchLoop + 1) % FETCH_INTERVAL) == 0) && Thread.currentThread().isInterrupted()) {
      // The interrupt is reported as an unchecked exception that wraps InterruptedException, since
      // next() declares no checked exceptions.
      throw new RuntimeException(new InterruptedException());
    }
    boolean result = false;
    try {
      field = null;   
      result = rs.next();
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
    if (result) {
      recordCount++;
    }
    logarColunas();
    return result;
  }

  /**
   * Rows returned by next() since the last execute or prepare.
   */
  public int getCurrentRecordCount() {
    return recordCount;
  }

  /**
   * Closes any previous statement before preparing, so the shared set and the counters count only
   * live statements. It also resets the parameters, record count, cursor index and trace buffer.
   * st is added to the set only after the preparer succeeds.
   */
  private void setGenericQuery(String query, Preparer preparer) {
    try {
      closeStatement();
      field = null;
      this.query = query;
      params.clear();
      preparer.prepare(this);
      statements.add(st);
      SQLCommandCounter.add(commands, query);
      recordCount = 0;
      oracleCursorOutputParameter = 0;
      columnsLogger.setLength(0);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
  }

  /**
   * Final because constructors call it. Result sets are forward-only and read-only.
   */
  public final void setQuery(String query) {
    setGenericQuery(query, Preparer.READONLY_QUERY);
  }

  /**
   * Produces an updatable result set, which updateRow, deleteRow and refreshRow need.
   */
  public void setUpdateableQuery(String query) {
    setGenericQuery(query, Preparer.UPDATEABLE_QUERY);
  }

  /**
   * After this, st and cst point to the same CallableStatement, so the ordinary setters bind the
   * call's IN parameters.
   */
  public void prepareCall(String sql) {
    setGenericQuery(sql, Preparer.CALL_PREPARER);
  }

  /**
   * Strategy for building the statement. The three shared constants hold no state of their own and
   * write into the instance passed in.
   */
  private static interface Preparer {

    /**
     * UPDATEABLE_QUERY and READONLY_QUERY differ only in the result-set concurrency they pass to
     * the driver.
     */
    Preparer UPDATEABLE_QUERY = new QueryPreparer(ResultSet.CONCUR_UPDATABLE);
    Preparer READONLY_QUERY = new QueryPreparer(ResultSet.CONCUR_READ_ONLY);
    Preparer CALL_PREPARER = new CallPreparer();

    void prepare(AppConnection cn) throws SQLException;
  }

  private static class QueryPreparer implements Preparer {

    /**
     * Holds a ResultSet concurrency constant, either CONCUR_UPDATABLE or CONCUR_READ_ONLY.
     */
    private final int updateable;

    private QueryPreparer(int updateable) {
      this.updateable = updateable;
    }

    @Override
    public void prepare(AppConnection cn) throws SQLException {
      // Uses cn.conn and cn.query directly, so setGenericQuery must store the query before it
      // calls prepare.
      cn.st = cn.conn.prepareStatement(cn.query
              , ResultSet.TYPE_FORWARD_ONLY, updateable);
    }
  }

  private static class CallPreparer implements Preparer {

    @Override
    public void prepare(AppConnection cn) throws SQLException {
      // Assigning cst first and then st keeps both fields on the same statement.
      cn.cst = cn.conn.prepareCall(cn.query);
      cn.st = cn.cst;
    }
  }

  /**
   * Formats bound values for the debug log. For example, [5, "A"] becomes a line break, a tab and
   * "Parameters: 5, A", with substring(2) dropping the leading ", ". An empty or null array gives
   * "".
   */
  private static String concatena(Object[] arr) {
    if (arr == null || arr.length == 0) {
      return "";
    }
    StringBuilder b = new StringBuilder();
    for (Object obj : arr) {
      b.append(", ").append(obj);
    }
    return "\n\tParameters: " + b.toString().substring(2);
  }

  /**
   * Each entry has the form "; [column]: value", and logarColunas strips the first "; " when it
   * logs.
   */
  private void concatenarColuna(String columnName, Object value) {
    columnsLogger.append("; [").append(columnName).append("]: ").append(value);
  }

  private void concatenarColuna(int columnIndex, Object value) {
    concatenarColuna(Integer.toString(columnIndex), value);
  }

  /**
   * Logs to the trace logger only when a value was read. The buffer is cleared even when there is
   * no trace logger, so it never grows across rows.
   */
  private void logarColunas() {
    if (traceLogger != null && columnsLogger.length() > 0) {
      traceLogger.debug(columnsLogger.substring(2));
    }
    columnsLogger.setLength(0);
  }

  public void closeAndThrow(SQLException e) throws DebugException {
    // The exception is built before closeAll, because closeAll's closeStatement calls
    // SQLCommandCounter.sub on the same commands map. Error code 1000 gets a message listing the
    // command counters, 604 gets the driver message plus the counters, and any other code gets
    // SQLExceptionData with the query, parameters and column.
    DebugException ex = e.getErrorCode() == 1000
            ? new DebugException("Estourou o limite de cursores abertos:" + SQLCommandCounter.toString(commands))
            : (e.getErrorCode() == 604 ? new DebugException(e.getMessage() + SQLCommandCounter.toString(commands)) : new DebugException(getSQLExceptionData(e)));
    closeAll();
    throw ex;
  }

  /**
   * Closes the tree as the SQLException overload does, then rethrows the same exception unchanged.
   */
  public void closeAndThrow(RuntimeException e) throws RuntimeException {
    closeAll();
    throw e;
  }

  private SQLExceptionData getSQLExceptionData(SQLException e) {
    // A null query is reported as "". params is final and never null, so the array form is always
    // passed.
    return new SQLExceptionData(e, query == null ? "" : query,
            params == null ? null : params.toArray(), field);
  }

  /**
   * Needs prepareCall first. Registering the cursor type records the index, which lets execute()
   * read the cursor as the result set; a later cursor registration replaces the earlier one.
   */
  public void registerOutParameter(int parameterIndex, int sqlType) {
    try {
      cst.registerOutParameter(parameterIndex, sqlType);
      if (sqlType == ORACLE_TYPES_CURSOR) {
        oracleCursorOutputParameter = parameterIndex;
      }
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
  }

  /**
   * Recorded as null in params, so logs show "null" at that position.
   */
  public void setNull(int parameterIndex, int sqlType) {
    try {
      st.setNull(parameterIndex, sqlType);
      params.add(null);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
  }

  /**
   * Each setter binds through st and then appends the value to params. params follows the order of
   * the calls, so binding index 2 before index 1 lists the values in that order too.
   */
  public final void setInt(int parameterIndex, int x) {
    try {
      st.setInt(parameterIndex, x);
      params.add(x);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
  }

  public void setLong(int parameterIndex, long x) {
    try {
      st.setLong(parameterIndex, x);
      params.add(x);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
  }

  public void setDouble(int parameterIndex, double x) {
    try {
      st.setDouble(parameterIndex, x);
      params.add(x);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
  }

  public void setFloat(int parameterIndex, float x) {
    try {
      st.setFloat(parameterIndex, x);
      params.add(x);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
  }

  public void setBigDecimal(int parameterIndex, BigDecimal x) {
    try {
      st.setBigDecimal(parameterIndex, x);
      params.add(x);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
  }

  /**
   * A null Amount binds a SQL NULL through setBigDecimal. The log records the Amount itself, not
   * the BigDecimal.
   */
  public void setAmount(int parameterIndex, Amount x) {
    try {
      st.setBigDecimal(parameterIndex, x == null ? null : x.toBigDecimal());
      params.add(x);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
  }

  public final void setString(int parameterIndex, String x) {
    try {
      st.setString(parameterIndex, x);
      params.add(x);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
  }

  /**
   * A null becomes a typed TIMESTAMP null. Any other Date is converted to a Timestamp with the
   * same milliseconds, and a Timestamp is passed through as it is.
   */
  public void setDateTime(int parameterIndex, Date x) {
    try {
      if (x == null) {
        st.setNull(parameterIndex, Types.TIMESTAMP);
      }
      else {
        st.setTimestamp(parameterIndex, (x instanceof Timestamp) ? (Timestamp) x
                : new Timestamp(x.getTime()));
      }
      params.add(x);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
  }

  public void setDate(int parameterIndex, Date x) {
    try {
      if (x == null) {
        st.setNull(parameterIndex, Types.DATE);
      }
      else {
        // Rebuilding the date from its text drops the time of day. For example, a Date at 15:30 on
        // some day binds as midnight of that day in the default time zone, and the null calendar
        // leaves the zone to the driver.
        st.setDate(parameterIndex, java.sql.Date.valueOf(
                ((x instanceof java.sql.Date) ? (java.sql.Date) x :
                new java.sql.Date(x.getTime())).toString()), null);
      }
      params.add(x);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
  }

  /**
   * A null becomes a typed TIME null. Any other Date is converted to Time with the same
   * milliseconds.
   */
  public void setTime(int parameterIndex, Date x) {
    try {
      if (x == null) {
        st.setNull(parameterIndex, Types.TIME);
      }
      else {
        st.setTime(parameterIndex, (x instanceof Time) ? (Time) x
                : new Time(x.getTime()), null);
      }
      params.add(x);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
  }

  /**
   * Passes null straight to setObject, so how the driver handles an untyped null decides the
   * outcome.
   */
  public void setObject(int parameterIndex, Object x) {
    try {
      st.setObject(parameterIndex, x);
      params.add(x);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
  }

  public void setBytes(int parameterIndex, byte[] bytes) {
    try {
      st.setBytes(parameterIndex, bytes);
      params.add(bytes);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
  }

  /**
   * Every getter sets field before reading so an error report names the column, and adds the value
   * to the row trace afterwards. A SQL NULL comes back as the primitive default, here false, and
   * only wasNull() tells the two apart.
   */
  public boolean getBoolean(int columnIndex) {
    boolean result = false;
    try {
      field = Integer.toString(columnIndex);
      result = rs.getBoolean(columnIndex);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
    concatenarColuna(columnIndex, Boolean.toString(result));
    return result;
  }

  public boolean getBoolean(String columnName) {
    boolean result = false;
    try {
      field = columnName;
      result = rs.getBoolean(columnName);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
    concatenarColuna(columnName, Boolean.toString(result));
    return result;
  }

  public byte getByte(int columnIndex) {
    byte result = 0;
    try {
      field = Integer.toString(columnIndex);
      result = rs.getByte(columnIndex);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
    concatenarColuna(columnIndex, Byte.toString(result));
    return result;
  }

  public byte getByte(String columnName) {
    byte result = 0;
    try {
      field = columnName;
      result = rs.getByte(columnName);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
    concatenarColuna(columnName, Byte.toString(result));
    return result;
  }

  public short getShort(int columnIndex) {
    short result = 0;
    try {
      field = Integer.toString(columnIndex);
      result = rs.getShort(columnIndex);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
    concatenarColuna(columnIndex, Short.toString(result));
    return result;
  }

  public short getShort(String columnName) {
    short result = 0;
    try {
      field = columnName;
      result = rs.getShort(columnName);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
    concatenarColuna(columnName, Short.toString(result));
    return result;
  }

  public int getInt(int columnIndex) {
    int result = 0;
    try {
      field = Integer.toString(columnIndex);
      result = rs.getInt(columnIndex);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
    concatenarColuna(columnIndex, Integer.toString(result));
    return result;
  }

  /**
   * Reads an OUT parameter from the callable statement after execute. The index is the parameter's
   * position, not a column. wasNull() does not cover it because that reads rs.
   */
  public int getCsInt(int columnIndex) {
    int result = 0;
    try {
      field = Integer.toString(columnIndex);
      result = cst.getInt(columnIndex);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
    concatenarColuna(columnIndex, Integer.toString(result));
    return result;
  }

  public int getInt(String columnName) {
    int result = 0;
    try {
      field = columnName;
      result = rs.getInt(columnName);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
    concatenarColuna(columnName, Integer.toString(result));
    return result;
  }

  public long getLong(int columnIndex) {
    long result = 0;
    try {
      field = Integer.toString(columnIndex);
      result = rs.getLong(columnIndex);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
    concatenarColuna(columnIndex, Long.toString(result));
    return result;
  }

  public long getLong(String columnName) {
    long result = 0;
    try {
      field = columnName;
      result = rs.getLong(columnName);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
    concatenarColuna(columnName, Long.toString(result));
    return result;
  }

  public double getCsDouble(int columnIndex) {
    double result = 0;
    try {
      field = Integer.toString(columnIndex);
      result = cst.getDouble(columnIndex);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
    concatenarColuna(columnIndex, Double.toString(result));
    return result;
  }

  public double getDouble(int columnIndex) {
    double result = 0;
    try {
      field = Integer.toString(columnIndex);
      result = rs.getDouble(columnIndex);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
    concatenarColuna(columnIndex, Double.toString(result));
    return result;
  }

  public double getDouble(String columnName) {
    double result = 0;
    try {
      field = columnName;
      result = rs.getDouble(columnName);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
    concatenarColuna(columnName, Double.toString(result));
    return result;
  }

  public float getFloat(int columnIndex) {
    float result = 0;
    try {
      field = Integer.toString(columnIndex);
      result = rs.getFloat(columnIndex);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
    concatenarColuna(columnIndex, Float.toString(result));
    return result;
  }

  public float getFloat(String columnName) {
    float result = 0;
    try {
      field = columnName;
      result = rs.getFloat(columnName);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
    concatenarColuna(columnName, Float.toString(result));
    return result;
  }

  /**
   * getTimestamp has already traced the value, so this column shows up twice in the row trace.
   */
  public Timestamp getDateTime(int columnIndex) {
    Timestamp result = getTimestamp(columnIndex);
    concatenarColuna(columnIndex, result);
    return result;
  }

  public Timestamp getDateTime(String columnName) {
    Timestamp result = getTimestamp(columnName);
    concatenarColuna(columnName, result);
    return result;
  }

  public java.sql.Date getDate(int columnIndex) {
    java.sql.Date result = null;
    try {
      field = Integer.toString(columnIndex);
      // A new default-zone calendar is passed on each read. The valueOf(toString()) step that
      // follows rebuilds the date at local midnight, which drops any time part.
      result = rs.getDate(columnIndex, GregorianCalendar.getInstance());
      // fixing time zone problem of dates stored without time
      result = result == null ? null : java.sql.Date.valueOf(result.toString());
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
    concatenarColuna(columnIndex, result);
    return result;
  }

  

  public java.sql.Date getDate(String columnName) {
    java.sql.Date result = null;
    try {
      field = columnName;
      result = rs.getDate(columnName, GregorianCalendar.getInstance());
      // fixing time zone problem of dates stored without time
      result = result == null ? null : java.sql.Date.valueOf(result.toString());
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
    concatenarColuna(columnName, result);
    return result;
  }

  public Time getTime(int columnIndex) {
    Time result = null;
    try {
      field = Integer.toString(columnIndex);
      result = rs.getTime(columnIndex, GregorianCalendar.getInstance());
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
    concatenarColuna(columnIndex, result);
    return result;
  }

  public Time getTime(String columnName) {
    Time result = null;
    try {
      field = columnName;
      result = rs.getTime(columnName, GregorianCalendar.getInstance());
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
    concatenarColuna(columnName, result);
    return result;
  }

  /**
   * Reads with the default time-zone calendar and keeps the full time, unlike getDate.
   */
  public Timestamp getTimestamp(int columnIndex) {
    Timestamp result = null;
    try {
      field = Integer.toString(columnIndex);
      result = rs.getTimestamp(columnIndex, GregorianCalendar.getInstance());
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
    concatenarColuna(columnIndex, result);
    return result;
  }

  public Timestamp getTimestamp(String columnName) {
    Timestamp result = null;
    try {
      field = columnName;
      result = rs.getTimestamp(columnName, GregorianCalendar.getInstance());
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
    concatenarColuna(columnName, result);
    return result;
  }

  public BigDecimal getBigDecimal(int columnIndex) {
    BigDecimal result = null;
    try {
      field = Integer.toString(columnIndex);
      result = rs.getBigDecimal(columnIndex);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
    concatenarColuna(columnIndex, result);
    return result;
  }

  public BigDecimal getBigDecimal(String columnName) {
    BigDecimal result = null;
    try {
      field = columnName;
      result = rs.getBigDecimal(columnName);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
    concatenarColuna(columnName, result);
    return result;
  }

  /**
   * A SQL NULL becomes BigDecimal.ZERO, so callers cannot tell it from a stored zero here.
   */
  public BigDecimal getBigDecimalNotNull(int columnIndex) {
    BigDecimal result = getBigDecimal(columnIndex);
    return result == null ? BigDecimal.ZERO : result;
  }

  public BigDecimal getBigDecimalNotNull(String columnName) {
    BigDecimal result = getBigDecimal(columnName);
    return result == null ? BigDecimal.ZERO : result;
  }

  /**
   * Amount.toAmount is reached only for non-null values, so a SQL NULL gives a null Amount.
   */
  private Amount getAmountFromBigDecimal(BigDecimal bigDecimal) {
    return bigDecimal == null ? null : Amount.toAmount(bigDecimal);
  }        

  /**
   * getBigDecimal traces the raw value and this line traces the Amount, so the column appears
   * twice.
   */
  public Amount getAmount(int columnIndex) {
    Amount result = getAmountFromBigDecimal(getBigDecimal(columnIndex));
    concatenarColuna(columnIndex, result);
    return result;
  }

  public Amount getAmount(String columnName) {
    Amount result = getAmountFromBigDecimal(getBigDecimal(columnName));
    concatenarColuna(columnName, result);
    return result;
  }

  public Amount getAmountNotNull(int columnIndex) {
    Amount result = getAmount(columnIndex);
    return result == null ? Amount.ZERO : result;
  }

  public Amount getAmountNotNull(String columnName) {
    Amount result = getAmount(columnName);
    return result == null ? Amount.ZERO : result;
  }

  public String getString(int columnIndex) {
    String result = null;
    try {
      field = Integer.toString(columnIndex);
      result = rs.getString(columnIndex);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
    // A SQL NULL comes back as "". wasNull() still tells it apart because it runs right after
    // rs.getString.
    result = result != null ? result : "";    
    concatenarColuna(columnIndex, result);
    return result;
  }

  /**
   * Unlike getString, a null OUT value stays null here.
   */
  public String getCsString(int columnIndex) {
    String result = null;
    try {
      field = Integer.toString(columnIndex);
      result = cst.getString(columnIndex);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
    concatenarColuna(columnIndex, result);
    return result;
  }

  public String getString(String columnName) {
    String result = null;
    try {
      field = columnName;
      result = rs.getString(columnName);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
    result = result != null ? result : "";
    concatenarColuna(columnName, result);
    return result;
  }

  /**
   * The trace records the word "Blob" rather than the content.
   */
  private Blob getBlob(int columnIndex) {
    Blob result = null;
    try {
      field = Integer.toString(columnIndex);
      result = rs.getBlob(columnIndex);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
    concatenarColuna(columnIndex, "Blob");
    return result;
  }

  private Blob getBlob(String columnName) {
    Blob result = null;
    try {
      field = columnName;
      result = rs.getBlob(columnName);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
    concatenarColuna(columnName, "Blob");
    return result;
  }

  private byte[] blobToBytes(Blob blob) {
    if (blob == null) {
      return null;
    }
    byte[] result = null;
    try {
      // Blob positions start at 1, so this reads the whole content from the first byte.
      result = blob.getBytes(1, (int) blob.length());
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
    return result;
  }

  /**
   * A SQL NULL gives null, not an empty array.
   */
  public byte[] getBytes(int columnIndex) {
    return blobToBytes(getBlob(columnIndex));
  }

  public byte[] getBytes(String columnName) {
    return blobToBytes(getBlob(columnName));
  }

  /**
   * Returns the Blob's own stream without copying the data. A null Blob gives a null stream.
   */
  private InputStream blobToInputStream(Blob blob) {
    if (blob == null) {
      return null;
    }
    InputStream result = null;
    try {
      result = blob.getBinaryStream();
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
    return result;
  }

  /**
   * The stream is read from the Blob in the current row, so the caller reads it before moving on.
   */
  public InputStream getInputStream(int columnIndex) {
    return blobToInputStream(getBlob(columnIndex));
  }

  public InputStream getInputStream(String columnName) {
    return blobToInputStream(getBlob(columnName));
  }

  private Clob getClob(int columnIndex) {
    Clob result = null;
    try {
      field = Integer.toString(columnIndex);
      result = rs.getClob(columnIndex);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
    concatenarColuna(columnIndex, "Clob");
    return result;
  }

  private Clob getClob(String columnName) {
    Clob result = null;
    try {
      field = columnName;
      result = rs.getClob(columnName);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
    concatenarColuna(columnName, "Clob");
    return result;
  }

  /**
   * Returns the Clob's character stream. A null Clob gives null, which toString turns into "".
   */
  private Reader clobToReader(Clob clob) {
    if (clob == null) {
      return null;
    }
    Reader result = null;
    try {
      result = clob.getCharacterStream();
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
    return result;
  }

  public Reader getReader(int columnIndex) {
    return clobToReader(getClob(columnIndex));
  }

  public Reader getReader(String columnName) {
    return clobToReader(getClob(columnName));
  }

  /**
   * Reads the whole Clob into memory. A SQL NULL gives "".
   */
  public String getClobString(int columnIndex) {
    return toString(getReader(columnIndex));
  }

  public String getClobString(String columnName) {
    return toString(getReader(columnName));
  }

  /**
   * Decodes the column's ASCII stream as ISO-8859-1, so every byte maps to one char. A null stream
   * gives "".
   */
  public String getLongString(int columnIndex) {
    InputStream in = null;
    try {
      in = rs.getAsciiStream(columnIndex);
    }
    catch (SQLException ex) {
      closeAndThrow(ex);
    }
    return in == null ? "" : toString(new InputStreamReader(in, Charset.forName("ISO-8859-1")));
  }

  public String getLongString(String columnName) {
    InputStream in = null;
    try {
      in = rs.getAsciiStream(columnName);
    }
    catch (SQLException ex) {
      closeAndThrow(ex);
    }
    return in == null ? "" : toString(new InputStreamReader(in, Charset.forName("ISO-8859-1")));
  }

  /**
   * Copies the reader one char at a time and closes both the writer and the reader in finally,
   * ignoring errors there. An IOException while reading becomes an unchecked exception, and an
   * empty reader gives "".
   */
  private String toString(Reader rd) {
    if (rd == null) {
      return "";
    }
    StringWriter wr = new StringWriter();
    try {
      int ch;
      while ((ch = rd.read()) >= 0) {
        wr.append((char) ch);
      }
    }
    catch (IOException ex) {
      throw new RuntimeException("Reading CLOB: " + ex);
    }
    finally {
      try {
        wr.close();
      }
      catch (IOException e) {
      }
      try {
        rd.close();
      }
      catch (IOException e) {
      }
    }
    return wr.toString();
  }

  /**
   * Traces "" for a SQL NULL, while the value returned is still null.
   */
  public Object getObject(String columnName) {
    Object result = null;
    try {
      field = columnName;
      result = rs.getObject(columnName);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
    concatenarColuna(columnName, result != null ? String.valueOf(result) : "");
    return result;
  }

  public Object getObject(int columnIndex) {
    Object result = null;
    try {
      field = Integer.toString(columnIndex);
      result = rs.getObject(columnIndex);
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
    concatenarColuna(columnIndex, result != null ? String.valueOf(result) : "");
    return result;
  }

  /**
   * Primitive classes return the value even for NULL (0 or 0.0). Wrapper classes check wasNull
   * right after the read and return null instead. isAssignableFrom(type) matches the class given
   * and its subclasses, so java.sql.Date matches the Date branch. A type with no branch raises
   * DebugException without closing anything.
   */
  public Object getObject(String columnName, Class<?> type) {
    if (type == null) {
      return getObject(columnName);
    }
    else if (int.class.isAssignableFrom(type)) {
      return getInt(columnName);
    }
    else if (long.class.isAssignableFrom(type)) {
      return getLong(columnName);
    }
    else if (float.class.isAssignableFrom(type)) {
      return getFloat(columnName);
    }
    else if (double.class.isAssignableFrom(type)) {
      return getDouble(columnName);
    }
    else if (Integer.class.isAssignableFrom(type)) {
      int value = getInt(columnName);
      // wasNull must come straight after the getter, since it reports on the last value read from
      // rs.
      return wasNull() ? null : value;
    }
    else if (Long.class.isAssignableFrom(type)) {
      long value = getLong(columnName);
      return wasNull() ? null : value;
    }
    else if (Float.class.isAssignableFrom(type)) {
      float value = getFloat(columnName);
      return wasNull() ? null : value;
    }
    else if (Double.class.isAssignableFrom(type)) {
      double value = getDouble(columnName);
      return wasNull() ? null : value;
    }
    else if (BigDecimal.class.isAssignableFrom(type)) {
      return getBigDecimal(columnName);
    }
    else if (Amount.class.isAssignableFrom(type)) {
      return getAmount(columnName);
    }
    else if (String.class.isAssignableFrom(type)) {
      return getString(columnName);
    }
    else if (Time.class.isAssignableFrom(type)) {
      // Time and Timestamp are tested before Date because both extend java.util.Date, and the Date
      // branch would catch them otherwise.
      return getTime(columnName);
    }
    else if (Timestamp.class.isAssignableFrom(type)) {
      return getTimestamp(columnName);
    }
    else if (Date.class.isAssignableFrom(type)) {
      // Any Date type reaches getDate, which returns a java.sql.Date at midnight and loses the
      // time part.
      return getDate(columnName);
    }
    else if (byte[].class.isAssignableFrom(type)) {
      return getBytes(columnName);
    }
    else {
      throw new DebugException("Tipo de dados " + type + " não suportado");
    }
  }

  /**
   * Works the same as the name-based version: the same type order, the same NULL handling for
   * primitives and wrappers, and the same error for unsupported types.
   */
  public Object getObject(int columnIndex, Class<?> type) {
    if (type == null) {
      return getObject(columnIndex);
    }
    else if (int.class.isAssignableFrom(type)) {
      return getInt(columnIndex);
    }
    else if (long.class.isAssignableFrom(type)) {
      return getLong(columnIndex);
    }
    else if (float.class.isAssignableFrom(type)) {
      return getFloat(columnIndex);
    }
    else if (double.class.isAssignableFrom(type)) {
      return getDouble(columnIndex);
    }
    else if (Integer.class.isAssignableFrom(type)) {
      int value = getInt(columnIndex);
      return wasNull() ? null : value;
    }
    else if (Long.class.isAssignableFrom(type)) {
      long value = getLong(columnIndex);
      return wasNull() ? null : value;
    }
    else if (Float.class.isAssignableFrom(type)) {
      float value = getFloat(columnIndex);
      return wasNull() ? null : value;
    }
    else if (Double.class.isAssignableFrom(type)) {
      double value = getDouble(columnIndex);
      return wasNull() ? null : value;
    }
    else if (BigDecimal.class.isAssignableFrom(type)) {
      return getBigDecimal(columnIndex);
    }
    else if (Amount.class.isAssignableFrom(type)) {
      return getAmount(columnIndex);
    }
    else if (String.class.isAssignableFrom(type)) {
      return getString(columnIndex);
    }
    else if (Time.class.isAssignableFrom(type)) {
      return getTime(columnIndex);
    }
    else if (Timestamp.class.isAssignableFrom(type)) {
      return getTimestamp(columnIndex);
    }
    else if (Date.class.isAssignableFrom(type)) {
      return getDate(columnIndex);
    }
    else if (byte[].class.isAssignableFrom(type)) {
      return getBytes(columnIndex);
    }
    else {
      throw new DebugException("Tipo de dados " + type + " não suportado");
    }
  }

  /**
   * Reports on the last value read from rs. It does not cover the getCs getters, which read the
   * callable statement.
   */
  public boolean wasNull() {
    boolean result = false;
    try {
      result = rs.wasNull();
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
    return result;
  }

  /**
   * Rule violations such as unique or not-null reach the caller as declared checked exceptions.
   * Any other database error becomes a DebugException.
   */
  public int executeCheckedUpdate() throws UniqueViolation,
          NotNullViolation, CheckViolation, ParentKeyViolation,
          ChildRecordViolation, CustomViolation, RuleViolation {
    int result = 0;
    try {
      result = executeCheckedSQL();
    }
    catch (RuleViolation rv) {
      throw rv;
    }
    catch (DebugSQLException ex) {
      throw new DebugException(ex);
    }
    return result;
  }

  /**
   * Returns -1 when the statement produced a result set, which is then stored in rs; otherwise it
   * returns the update count. On failure only this statement is closed at first, so a
   * RuleViolation leaves the connection and its transaction usable.
   */
  public int executeCheckedSQL() throws UniqueViolation, NotNullViolation,
          CheckViolation, ParentKeyViolation, ChildRecordViolation,
          CustomViolation, RuleViolation, DebugSQLException {
    // Logs the SQL text followed by the bound values, in the format concatena builds.
    debug(query + concatena(params.toArray()));
    int result = -1;
    try {
      field = null;
      //
      if (st.execute()) {
        // A statement that returns rows, such as a SELECT sent through this path, leaves them
        // ready for next().
        rs = st.getResultSet();
      }
      else {
        result = st.getUpdateCount();
      }
      //
      recordCount = 0;
      debug("Finished executing");
    }
    catch (SQLException e) {
      debug("Error executing");
      // The statement is closed before the error is classified, so a caller that catches a
      // RuleViolation can prepare a new statement on the same instance.
      closeStatement();
      
      try {
        // If this throws a RuleViolation, it is passed on unchanged. If it throws the
        // SQLExceptionData, the whole tree is closed and the data is wrapped in DebugSQLException.
        RuleViolation.throwRuleViolation(getSQLExceptionData(e));
      }
      catch (RuleViolation rv) {
        throw rv;
      }
      catch (SQLExceptionData ex) {
        closeAll();
        throw new DebugSQLException(ex);
      }
    }
    // Only positive counts are logged, so a result set (-1) or zero rows logs no count line.
    if (result > 0) {
      debug("\t" + result + " record(s)");
    }
    return result;
  }

  /**
   * Returns false when the insert hits a unique violation and true otherwise, closing this
   * instance in both cases. Any other rule violation closes the tree and is rethrown.
   */
  public boolean insertUnique() {
    boolean ok = true;
    try {
      executeCheckedUpdate();
    }
    catch (UniqueViolation uv) {
      ok = false;
    }
    catch (RuleViolation rv) {
      closeAndThrow(rv);
    }
    close();
    return ok;
  }

  /**
   * Turns rule violations into DebugSQLException after closing the tree, so the caller handles
   * just one checked exception type.
   */
  public int executeSQL() throws DebugSQLException {
    int result = -1;
    try {
      result = executeCheckedSQL();
    }
    catch (RuleViolation e) {
      closeAll();
      throw new DebugSQLException(e);
    }
    return result;
  }

  /**
   * Closes the tree on any failure. A DebugException is rethrown through its SQLExceptionData, and
   * a rule violation is rethrown as it is.
   */
  public int executeUpdate() throws DebugException {
    int retorno = 0;
    try {
      retorno = executeCheckedUpdate();
    } catch (DebugException e) {
      this.closeAndThrow(e.getSQLExceptionData());
    } catch (RuleViolation e) {
      this.closeAndThrow(e);
    }

    return retorno;
  }

  /**
   * Asks for a fetch size of 1 because only the first row is read. The statement must already be
   * prepared.
   */
  public final boolean executeAndNext1() {
    setFetchSize(1);
    executeQuery();
    return next();
  }

  /**
   * Closes this instance after the check. For example, a query matching three rows returns true
   * and leaves no open result set behind.
   */
  public final boolean exists() {
    boolean exists = executeAndNext1();
    close();
    return exists;
    }

  /**
   * A failure here is only printed. Fetch size is a hint, so the query can still run.
   */
  public final void setFetchSize(int rows) {
    try {
      st.setFetchSize(rows);
    }
    catch (SQLException ex) {
      System.err.println("Erro em setFetchSize: " + ex.getMessage().trim());
    }
  }

  /**
   * Does not clear field. On a SQLException the tree is closed and a DebugException is thrown.
   */
  public final void executeQuery() {
    debug(query + concatena(params.toArray()));
    try {
      rs = st.executeQuery();
      recordCount = 0;
      debug("Finished executing");
    }
    catch (SQLException e) {
      debug("Error executing");
      closeAndThrow(e);
    }
  }

  public final void executeQuery(String query) {
    setQuery(query);
    executeQuery();
  }

  /**
   * When the call returns no result set and a cursor OUT parameter was registered, that cursor
   * becomes rs and the result is true. For example, prepareCall, registerOutParameter(1,
   * ORACLE_TYPES_CURSOR), then execute() lets next() walk the cursor rows.
   */
  public boolean execute() {
    debug(query + concatena(params.toArray()));
    boolean result = false;
    try {
      field = null;
      result = st.execute();
      if (result) {
        rs = st.getResultSet();
      }
      else if (oracleCursorOutputParameter != 0) {
        rs = (ResultSet) cst.getObject(oracleCursorOutputParameter);
        result = true;
      }
      recordCount = 0;
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
    return result;
  }

  /**
   * Needs a query prepared with setUpdateableQuery and a current row reached by next().
   */
  public void updateRow() {
    try {
      rs.updateRow();
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
  }

  public void deleteRow() {
    try {
      rs.deleteRow();
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
  }

  /**
   * Every execute(String, ...) overload ends in the five-array form. For example, execute(q, 7)
   * becomes setInt(1, 7) followed by executeUpdate().
   */
  public int execute(String query) {
    int[] ints = {};
    return execute(query, ints);
  }

  public int execute(String query, int id) {
    int[] ids = {id};
    return execute(query, ids);
  }

  /**
   * Every static executeUpdate opens its own connection for the one statement and closes it. On a
   * failure, closeAndThrow inside execute has already closed that owning instance.
   */
  public static int executeUpdate(String query, int id) {
    int[] ids = {id};
    return executeUpdate(query, ids);
  }

  public int execute(String query, int[] ids) {
    String[] s = {};
    return execute(query, ids, s);
  }

  public static int executeUpdate(String query, int[] ids) {
    String[] s = {};
    return executeUpdate(query, ids, s);
  }

  public int execute(String query, String id) {
    String[] ids = {id};
    return execute(query, ids);
  }

  public static int executeUpdate(String query, String id) {
    String[] ids = {id};
    return executeUpdate(query, ids);
  }

  public int execute(String query, String[] ids) {
    int[] a = {};
    return execute(query, a, ids);
  }

  public static int executeUpdate(String query, String[] ids) {
    int[] a = {};
    return executeUpdate(query, a, ids);
  }

  public int execute(String query, int[] ints, String[] ids) {
    int[] a = {};
    String[] b = {};
    return execute(query, ints, ids, a, b);
  }

  public static int executeUpdate(String query, int[] ints, String[] ids) {
    int[] a = {};
    String[] b = {};
    return executeUpdate(query, ints, ids, a, b);
  }

  /**
   * Indexes run on across the four arrays in a fixed order. For example, ints {1}, ids {"A"}, no
   * intsAfter and idsAfter {"B"} bind 1 at index 1, "A" at 2 and "B" at 3.
   */
  public int execute(String query, int[] intsBefore, String[] idsBefore,
          int[] intsAfter, String[] idsAfter) {
    setQuery(query);
    int i = 0;
    for (int intValue : intsBefore) {
      setInt(++i, intValue);
    }
    for (String idValue : idsBefore) {
      setString(++i, idValue);
    }
    for (int intValue : intsAfter) {
      setInt(++i, intValue);
    }
    for (String idValue : idsAfter) {
      setString(++i, idValue);
    }
    return executeUpdate();
  }

  public static int executeUpdate(String query, int[] intsBefore
          , String[] idsBefore, int[] intsAfter, String[] idsAfter) {
    // A new root with its own connection, so nothing it does touches any other instance's
    // transaction.
    AppConnection conn = new AppConnection();
    int qt = conn.execute(query, intsBefore, idsBefore, intsAfter, idsAfter);
    conn.close();
    return qt;
  }

    /**
     * Builds a SQL string literal. A null or empty string gives NULL without quotes. Each ´
     * becomes ' and every ' is then doubled, so it's becomes 'it''s'.
     */
    public static String formatString(String x) {
        return (x == null || x.length() == 0) ? "NULL" : ("'" + x.replaceAll("´", "'").replaceAll("'", "''") + "'");
    }

    /**
     * Passes the connection up the parent chain only. Children and cached statements keep the
     * Connection they already hold.
     */
    private void replaceConnection(Connection conn) {
        this.conn = conn;
        if (parentAppConnection != null) {
            parentAppConnection.replaceConnection(conn);
        }
    }

    /**
     * Uses the enclosing instance's conn at each call and returns that same object, so
     * replaceConnection leaves the connection unchanged.
     */
    private class InternalTransactionManager implements TransactionManager {

    public Connection commit() throws TransactionException {
      try {
        conn.commit();
        return conn;
      }
      catch (SQLException e) {
        // Only the message text is passed on to TransactionException; the SQLException itself is
        // not attached.
        throw new TransactionException(e.getMessage());
      }
    }

    public Connection rollback() throws TransactionException {
      try {
        conn.rollback();
        return conn;
      }
      catch (SQLException e) {
        throw new TransactionException(e.getMessage());
      }
    }
  }

  /**
   * Wraps a SQLException in a RuntimeException without closing anything.
   */
  public boolean isClosed() {
    try {
      return conn.isClosed();
    }
    catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Needs an updatable result set and a current row.
   */
  public void refreshRow() {
    try {
      rs.refreshRow();
    }
    catch (SQLException e) {
      closeAndThrow(e);
    }
  }

  /**
   * Catches these errors so that logging trouble cannot break the database work.
   */
  private void debug(String msg) {
    try {
      if (logger != null) {
        logger.debug(msg);
      }
    }
    catch (java.lang.NoClassDefFoundError ex) {
    }
    catch (java.lang.NullPointerException ex) {
    }
  }

  /**
   * Returns the cached child for the key, preparing sql only on the first call. Later calls return
   * the same child and ignore the sql argument, so one key stands for one statement text.
   */
  public final AppConnection getStatement(Object key, String sql) {
    AppConnection result = statementsCache.get(key);
    if (result == null) {
      // The child is made from this instance, so it shares the connection and the cache and is
      // closed by the root's close().
      statementsCache.put(key, result = new AppConnection(this, sql));
    }
    return result;
  }

  /**
   * An unknown key is ignored. A known one is closed and removed, so the next getStatement with
   * that key prepares again.
   */
  public final void close(Object key) {
    AppConnection result = statementsCache.get(key);
    if (result == null) {
      return;
    }
    result.close();
    statementsCache.remove(key);
  }

  /**
   * The setter is picked from each value's class, with indexes starting at 1. For example, ("A",
   * 5, true) binds setString(1, "A"), setInt(2, 5) and setInt(3, 1). A class with no branch raises
   * DebugException.
   */
  private void setParameters(Object... params) {
    int i = 0;
    for (Object param : params) {
      // A null value goes to setObject, since its class cannot be known.
      if (param == null) {
        setObject(++i, null);
      }
      else if (Integer.class.isAssignableFrom(param.getClass())) {
        setInt(++i, (Integer) param);
      }
      else if (Long.class.isAssignableFrom(param.getClass())) {
        setLong(++i, (Long) param);
      }
      else if (Float.class.isAssignableFrom(param.getClass())) {
        setFloat(++i, (Float) param);
      }
      else if (Double.class.isAssignableFrom(param.getClass())) {
        setDouble(++i, (Double) param);
      }
      else if (BigDecimal.class.isAssignableFrom(param.getClass())) {
        setBigDecimal(++i, (BigDecimal) param);
      }
      else if (Amount.class.isAssignableFrom(param.getClass())) {
        setAmount(++i, (Amount) param);
      }
      else if (String.class.isAssignableFrom(param.getClass())) {
        setString(++i, (String) param);
      }
      else if (Time.class.isAssignableFrom(param.getClass())) {
        setTime(++i, (Time) param);
      }
      else if (Timestamp.class.isAssignableFrom(param.getClass())) {
        // Timestamp and Time are tested before Date because they extend it. A plain Date therefore
        // binds through setDate and loses its time part.
        setDateTime(++i, (Timestamp) param);
      }
      else if (Date.class.isAssignableFrom(param.getClass())) {
        setDate(++i, (Date) param);
      }
      else if (byte[].class.isAssignableFrom(param.getClass())) {
        setBytes(++i, (byte[]) param);
      }
      else if (param instanceof Boolean) {
        // A Boolean is stored as the number 1 or 0.
        setInt(++i, ((Boolean) param) ? 1 : 0);
      }
      else {
        throw new DebugException("Tipo de dados " + param.getClass() + " não suportado");
      }
    }
  }

  /**
   * Runs the prepared query, reads column 1 of the first row and closes. Both no row and a NULL
   * value give 0.
   */
  public int readIntNotNull() {
    return readInteger(0);
  }

  public Integer readInteger() {
    return readInteger(null);
  }

  /**
   * With no row the result is defVal. A row holding NULL gives 0, because getInt returns 0 and
   * nothing checks wasNull.
   */
  public Integer readInteger(Integer defVal) {
    Integer result;
    if (executeAndNext1()) {
      result = getInt(1);
    }
    else {
      result = defVal;
    }
    close();
    return result;
  }

  public double readDoubleNotNull() {
    return readDouble(0D);
  }

  public Double readDouble() {
    return readDouble(null);
  }

  public Double readDouble(Double defVal) {
    Double result;
    if (executeAndNext1()) {
      result = getDouble(1);
    }
    else {
      result = defVal;
    }
    close();
    return result;
  }

  public String readStringNotNull() {
    return readString("");
  }

  public String readString() {
    return readString(null);
  }

  public String readString(String defVal) {
    // A row with a NULL value gives "", not defVal, because getString maps NULL to "".
    String result = executeAndNext1() ? getString(1) : defVal;
    close();
    return result;
  }

  /**
   * No row gives null. A value read from a row comes back at local midnight.
   */
  public java.sql.Date readDate() {
    java.sql.Date result = executeAndNext1() ? getDate(1) : null;
    close();
    return result;
  }

  public BigDecimal readBigDecimalNotNull() {
    return readBigDecimal(BigDecimal.ZERO);
  }

  public BigDecimal readBigDecimal() {
    return readBigDecimal(null);
  }

  public BigDecimal readBigDecimal(BigDecimal defVal) {
    BigDecimal result = executeAndNext1() ? getBigDecimal(1) : defVal;
    close();
    return result;
  }

  public Amount readAmountNotNull() {
    return readAmount(Amount.ZERO);
  }

  public Amount readAmount() {
    return readAmount(null);
  }

  /**
   * A row holding NULL gives Amount.ZERO, while no row gives defVal.
   */
  public Amount readAmount(Amount defVal) {
    Amount result;
    if (executeAndNext1()) {
      result = getAmount(1);
      result = result == null ? Amount.ZERO : result;
    }
    else {
      result = defVal;
    }
    close();
    return result;
  }

  /**
   * Uses its own statement, outside the shared set and the counters. Column names are returned in
   * metadata order.
   */
  public List<String> getColumns(String table) throws DebugException {
    List<String> colunas = new ArrayList<String>();
    // rownum = 1 keeps the query to at most one row, since only the metadata is used.
    // try-with-resources closes the statement, and an error becomes a DebugException without
    // closing this instance.
    try (PreparedStatement stm = conn.prepareStatement("select * from " + table + " where rownum = 1")) {
      stm.executeQuery();
      ResultSetMetaData md = stm.getMetaData();

      // Metadata column indexes start at 1, so the loop runs from 1 to getColumnCount() inclusive.
      for (int i = 1; i <= md.getColumnCount(); i++) {
        colunas.add(md.getColumnName(i));
      }
      return colunas;
    }
    catch (SQLException e) {
      throw new DebugException("Erro ao listar colunas da tabela " + table + ". " + e.getMessage());
    }
  }
}
