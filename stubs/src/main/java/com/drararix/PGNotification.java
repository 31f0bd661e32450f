/*
 * Stand-in for com.drararix.PGNotification of the server's own JDBC driver, which cannot be had here.
 * pgjdbc's notification does the real work.
 */
package com.drararix;

public interface PGNotification extends org.postgresql.PGNotification {
}
