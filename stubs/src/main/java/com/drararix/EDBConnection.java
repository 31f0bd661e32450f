/*
 * Stand-in for the connection class of the server's own JDBC driver, which cannot be had here.
 * pgjdbc's PgConnection does the real work; this adds what the client uses: statements that report the
 * command tags to their CommandStatusListeners, and notifications of the driver's own type.
 */
package com.drararix;

import com.drararix.jdbc.PgStatement;
import org.postgresql.core.Field;
import org.postgresql.core.Query;
import org.postgresql.core.QueryExecutor;
import org.postgresql.core.ResultCursor;
import org.postgresql.core.ResultHandler;
import org.postgresql.core.ResultHandlerDelegate;
import org.postgresql.core.Tuple;
import org.postgresql.jdbc.PgConnection;
import org.postgresql.util.HostSpec;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

public class EDBConnection extends PgConnection implements PGConnection {

    //pgjdbc's query executor with the tags reported; null while PgConnection's constructor runs
    private QueryExecutor reportingExecutor;

    //hears the tags of the statement that is executing, or null
    private CommandStatusListener executing;

    //true while pgjdbc's own helpers create statements, which they cast to pgjdbc's classes
    private boolean internal;

    public EDBConnection(HostSpec[] hostSpecs, Properties info, String url) throws SQLException {
        super(hostSpecs, info, url);
        QueryExecutor executor = super.getQueryExecutor();
        reportingExecutor = (QueryExecutor) Proxy.newProxyInstance(QueryExecutor.class.getClassLoader(),
                new Class<?>[]{QueryExecutor.class}, (proxy, method, args) -> {
                    if (method.getName().equals("execute")) {
                        Class<?>[] types = method.getParameterTypes();
                        for (int i = 0; i < types.length; i++) {
                            if (types[i] == ResultHandler.class) {
                                args[i] = new TagReporter((ResultHandler) args[i]);
                            }
                        }
                    }
                    try {
                        return method.invoke(executor, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    @Override
    public QueryExecutor getQueryExecutor() {
        return reportingExecutor != null ? reportingExecutor : super.getQueryExecutor();
    }

    /**
     * Names the listener of the statement that starts executing (null when it is done).
     *
     * @param listener Listener to hear the tags from now on
     * @return The listener that heard them so far
     */
    public CommandStatusListener setExecuting(CommandStatusListener listener) {
        CommandStatusListener previous = executing;
        executing = listener;
        return previous;
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        Statement stmt = super.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
        return internal ? stmt : new PgStatement(stmt, this);
    }

    private interface Work<T> {
        T run() throws SQLException;
    }

    private <T> T internally(Work<T> work) throws SQLException {
        boolean was = internal;
        internal = true;
        try {
            return work.run();
        } finally {
            internal = was;
        }
    }

    @Override
    public ResultSet execSQLQuery(String s, int resultSetType, int resultSetConcurrency) throws SQLException {
        return internally(() -> super.execSQLQuery(s, resultSetType, resultSetConcurrency));
    }

    @Override
    public void execSQLUpdate(String s) throws SQLException {
        internally(() -> {
            super.execSQLUpdate(s);
            return null;
        });
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        return internally(() -> super.isValid(timeout));
    }

    @Override
    public PGNotification[] getNotifications() throws SQLException {
        org.postgresql.PGNotification[] received = super.getNotifications();
        if (received == null) {
            return null;
        }
        PGNotification[] notifications = new PGNotification[received.length];
        for (int i = 0; i < received.length; i++) {
            notifications[i] = new Notification(received[i]);
        }
        return notifications;
    }

    private void report(String tag) {
        CommandStatusListener listener = executing;
        if (listener != null) {
            listener.commandStatus(tag);
        }
    }

    //passes the server's command tags on; pgjdbc drops the tag of a command that returned rows
    private class TagReporter extends ResultHandlerDelegate {

        TagReporter(ResultHandler delegate) {
            super(delegate);
        }

        @Override
        public void handleResultRows(Query fromQuery, Field[] fields, List<Tuple> tuples, ResultCursor cursor) {
            super.handleResultRows(fromQuery, fields, tuples, cursor);
            report("SELECT " + tuples.size());
        }

        @Override
        public void handleCommandStatus(String status, long updateCount, long insertOID) {
            super.handleCommandStatus(status, updateCount, insertOID);
            //pgjdbc's "EMPTY" stands for an empty query, for which the server sends no tag
            if (!status.equals("EMPTY")) {
                report(status);
            }
        }
    }

    private static class Notification implements PGNotification {

        private final org.postgresql.PGNotification notification;

        Notification(org.postgresql.PGNotification notification) {
            this.notification = notification;
        }

        @Override
        public String getName() {
            return notification.getName();
        }

        @Override
        public int getPID() {
            return notification.getPID();
        }

        @Override
        public String getParameter() {
            return notification.getParameter();
        }
    }
}
