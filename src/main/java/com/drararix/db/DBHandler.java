/*
 * Abstract base for one database's handler: subclasses open the connection, run and describe
 * statements and supply the server-specific SQL, while this class holds the connection, shared
 * statement and DML counter that they fill in. The concrete methods here act on those fields.
 * commit and rollback call the connection directly, so a connection must exist before either is
 * called, and both reset the counter. printWarnings and cancelStatement do nothing until
 * commonStmt is set.
 */
package com.drararix.db;

import com.drararix.Settings;
import com.drararix.Util;
import com.drararix.exception.InternalException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * What the client needs of a database: connecting, running statements, describing objects and
 * the server's own SQL for a few commands.
 */
public abstract class DBHandler {

    /**
     * Null until a subclass assigns it, and getConnection hands back whatever is here, null
     * included.
     */
    protected Connection conn       = null;
    /**
     * This is the statement whose warnings printWarnings reads and which cancelStatement stops;
     * while it is null, both return without doing anything.
     */
    protected Statement commonStmt  = null;
    protected String productName    = "";
    protected String dbVersion      = "";
    /**
     * This class only resets the counter, to zero after a commit or rollback succeeds; if the
     * driver call throws, the count stays as it was.
     */
    protected int stmtDmlCounter    = 0;

    public abstract Connection createConnection(String host, String port, String dbName, String userName, String password,
            String urlOptions) throws ClassNotFoundException, SQLException, InternalException;

    public abstract Connection createConnection(String[] hosts, String[] ports, String dbName, String userName, String password,
            String urlOptions) throws ClassNotFoundException, SQLException, InternalException;

    public abstract Statement createStatement() throws SQLException;

    public abstract void execute(String[] sqlTokens, boolean isCodeBlock, String sql) throws SQLException;

    public abstract void execute(String[] sqlTokens, String sql) throws SQLException;

    public abstract boolean isSelect(String[] sqlTokens);

    public abstract void printNotifications(Settings s) throws SQLException;

    public abstract void handleCommandComplete(String[] sqlTokens, Settings s) throws SQLException;

    public abstract String getSupportedVersion();

    public abstract void describeObject(String arg, Settings s);

    public abstract String getAlterUserSQL(String userName, String password);

    public abstract String getServerVarSQL(String varName);

    public abstract void silentCommit();

    public abstract void implicitRollback();

    public abstract void silentRollback();

    public abstract String getDefaultDBPort();

    public abstract String getDefaultDBName();

    public abstract boolean isStandardConformingStrings() throws SQLException;

    public abstract String[] readDatabaseServerHostPort();

    public abstract void setFetchSize(Settings settings);

    public Connection getConnection() {
        return conn;
    }

    public Statement getStatement() {
        return commonStmt;
    }

    public void commit(Settings s) throws SQLException {
        conn.commit();
        stmtDmlCounter = 0;
    }

    public void rollback(Settings s) throws SQLException {
        conn.rollback();
        stmtDmlCounter = 0;
    }

    // Prints the warnings and server notices of the last statement, then clears them.
    public void printWarnings(Settings s) throws SQLException {
        if (commonStmt == null) {
            return;
        }
        // Walks the whole chain, printing one line per warning in the order the driver linked
        // them.
        for (SQLWarning w = commonStmt.getWarnings(); w != null; w = w.getNextWarning()) {
            Util.println(w.getMessage(), s);
        }
        // Clearing here keeps a later call from printing the same warnings a second time.
        commonStmt.clearWarnings();
    }

    public void cancelStatement() throws SQLException {
        if (commonStmt != null) {
            commonStmt.cancel();
        }
    }
}
