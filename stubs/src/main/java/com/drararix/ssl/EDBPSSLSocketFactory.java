/*
 * Stand-in for com.drararix.ssl.EDBPSSLSocketFactory of the server's own JDBC driver, which cannot be had here.
 * pgjdbc makes one for each connect; it builds its SSL context then from the javax.net.ssl key and trust stores
 * (with their types and passwords) that the system properties name at that moment.
 */
package com.drararix.ssl;

import org.postgresql.ssl.WrappedFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class EDBPSSLSocketFactory extends WrappedFactory {

    public EDBPSSLSocketFactory(Properties info) throws GeneralSecurityException, IOException {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load("keyStore"), password("keyStore"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // with no trust store file, the JVM's own trusted certificates
        tmf.init(load("trustStore"));
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        factory = context.getSocketFactory();
    }

    // The store named by javax.net.ssl.<name>, or null where there is no such file.
    private static KeyStore load(String name) throws GeneralSecurityException, IOException {
        String path = System.getProperty("javax.net.ssl." + name);
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        String type = System.getProperty("javax.net.ssl." + name + "Type", KeyStore.getDefaultType());
        KeyStore store = KeyStore.getInstance(type);
        try (InputStream in = new FileInputStream(path)) {
            store.load(in, password(name));
        }
        return store;
    }

    // null where no password is set, as the JVM's own default context takes it
    private static char[] password(String name) {
        String password = System.getProperty("javax.net.ssl." + name + "Password", "");
        return password.isEmpty() ? null : password.toCharArray();
    }
}
