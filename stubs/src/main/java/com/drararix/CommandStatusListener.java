/*
 * Stand-in for com.drararix.CommandStatusListener of the server's own JDBC driver, which cannot be had here.
 * It hears the command tag ("CREATE TABLE", "INSERT 0 2", "SELECT 1", ...) of each command a statement runs.
 */
package com.drararix;

public interface CommandStatusListener {

    void commandStatus(String cmdStatus);
}
