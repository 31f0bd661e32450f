/*
 * Stand-in for com.drararix.PGConnection of the server's own JDBC driver, which cannot be had here.
 * EDBConnection implements it over pgjdbc.
 */
package com.drararix;

import java.sql.SQLException;

public interface PGConnection {

    PGNotification[] getNotifications() throws SQLException;
}
