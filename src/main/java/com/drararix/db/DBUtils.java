package com.drararix.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Text helpers for the SQL that the handlers build.
 */
public class DBUtils {

    /**
     * Splits text at any of the delimiters outside quotes. A quoted part stays in its token with its
     * quotes. Empty tokens are dropped unless keepEmpty is set.
     */
    public static String[] split(String text, char[] delimiters, char quote, boolean keepEmpty) {
        ArrayList<String> tokens = new ArrayList<>();
        StringBuilder token = new StringBuilder();
        boolean inQuotes = false;
        for (char c : text.toCharArray()) {
            if (c == quote) {
                inQuotes = !inQuotes;
            }
            if (!inQuotes && new String(delimiters).indexOf(c) >= 0) {
                if (keepEmpty || token.length() > 0) {
                    tokens.add(token.toString());
                }
                token.setLength(0);
            } else {
                token.append(c);
            }
        }
        if (keepEmpty || token.length() > 0) {
            tokens.add(token.toString());
        }
        return tokens.toArray(new String[0]);
    }

    public static String escapeSingleQuotes(String text) {
        return text == null ? null : text.replace("'", "''");
    }

    // Drops the enclosing quote character. Example: "\"Emp\"" with '"' gives "Emp".
    public static String removeEscapeChar(String text, char quote) {
        if (text != null && text.length() >= 2 && text.charAt(0) == quote && text.charAt(text.length() - 1) == quote) {
            return text.substring(1, text.length() - 1);
        }
        return text;
    }

    public static boolean isEDB84OrGreater(Connection conn) throws SQLException {
        DatabaseMetaData meta = conn.getMetaData();
        int major = meta.getDatabaseMajorVersion();
        return major > 8 || (major == 8 && meta.getDatabaseMinorVersion() >= 4);
    }
}
