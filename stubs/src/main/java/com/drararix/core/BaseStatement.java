/*
 * Stand-in for com.drararix.core.BaseStatement of the server's own JDBC driver, which cannot be had here.
 * com.drararix.jdbc.PgStatement implements it over pgjdbc.
 */
package com.drararix.core;

import com.drararix.CommandStatusListener;

public interface BaseStatement {

    void addCommandStatusListener(CommandStatusListener listener);
}
