/*
 * Stand-in for com.drararix.ssl.EDBPSSLSocketFactory of the server's own JDBC driver, which cannot be had here.
 * pgjdbc's DefaultJavaSSLFactory does the real work, with the javax.net.ssl key and trust stores of the JVM.
 */
package com.drararix.ssl;

import org.postgresql.ssl.DefaultJavaSSLFactory;

import java.util.Properties;

public class EDBPSSLSocketFactory extends DefaultJavaSSLFactory {

    public EDBPSSLSocketFactory(Properties info) {
        super(info);
    }
}
