package com.drararix;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Printing to the screen and the SPOOL file, and the text helpers that the commands share.
 */
public class Util {

    private static final Pattern ENV_VAR = Pattern.compile("\\$\\{(\\w+)\\}|\\$(\\w+)");

    public static void print(String text, Settings s) {
        print(text, s, true);
    }

    public static void print(String text, Settings s, boolean alsoSpool) {
        System.out.print(text);
        System.out.flush();
        if (alsoSpool && s.spoolWriter != null) {
            s.spoolWriter.print(text);
            s.spoolWriter.flush();
        }
    }

    public static void println(String text, Settings s) {
        print(text + System.lineSeparator(), s);
    }

    public static void printPrompt(Settings s, boolean isInteractive) {
        if (isInteractive && !s.silent) {
            print(s.sqlPrompt, s, s.echo.equalsIgnoreCase("ON"));
        }
    }

    // Echoed input goes to the spool file only: the screen already shows what was typed.
    public static void printlnSpool(String text, Settings s) {
        if (s.spoolWriter != null) {
            s.spoolWriter.println(text);
            s.spoolWriter.flush();
        }
    }

    public static void spoolInput(String text, Settings s) {
        printlnSpool(text, s);
    }

    public static String padLeft(String text, char c, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = text.length(); i < length; i++) {
            sb.append(c);
        }
        return sb.append(text).toString();
    }

    public static String padRight(String text, char c, int length) {
        StringBuilder sb = new StringBuilder(text);
        while (sb.length() < length) {
            sb.append(c);
        }
        return sb.toString();
    }

    // Drops trailing white space and a trailing SQL terminator. Example: "select 1 ;  " gives
    // "select 1".
    public static String rTrim(String text, Settings s) {
        String trimmed = text.stripTrailing();
        if (trimmed.endsWith(s.sqlTerminator)) {
            trimmed = trimmed.substring(0, trimmed.length() - s.sqlTerminator.length()).stripTrailing();
        }
        return trimmed;
    }

    public static String lTrim(String text) {
        return text.stripLeading();
    }

    // The line less its first word. Example: "desc emp;" gives "emp;".
    public static String tokenTrim(String line) {
        String trimmed = line.trim();
        for (int i = 0; i < trimmed.length(); i++) {
            if (Character.isWhitespace(trimmed.charAt(i))) {
                return trimmed.substring(i).trim();
            }
        }
        return "";
    }

    public static String[] tokenSplitter(String line, Settings s) {
        return tokenSplitter(line, s, false);
    }

    // Splits at white space and the SQL terminator; quoted text stays in one token, without its
    // quotes when unquote is set. Each leading "@" is a token of its own, so "@@f.sql" gives @, @,
    // f.sql. Example: "define x = 'a b';" gives define, x, =, 'a b'.
    public static String[] tokenSplitter(String line, Settings s, boolean unquote) {
        ArrayList<String> tokens = new ArrayList<>();
        StringBuilder token = new StringBuilder();
        boolean inToken = false;
        char quote = '\0';
        for (char c : line.toCharArray()) {
            if (quote != '\0') {
                if (c == quote) {
                    quote = '\0';
                    if (unquote) {
                        continue;
                    }
                }
                token.append(c);
            } else if (c == '@' && tokens.isEmpty() && !inToken) {
                tokens.add("@");
            } else if (Character.isWhitespace(c) || c == s.sqlTerminator.charAt(0)) {
                if (inToken) {
                    tokens.add(token.toString());
                }
                token.setLength(0);
                inToken = false;
            } else {
                inToken = true;
                if (c == '\'' || c == '"') {
                    quote = c;
                    if (unquote) {
                        continue;
                    }
                }
                token.append(c);
            }
        }
        if (inToken) {
            tokens.add(token.toString());
        }
        return tokens.toArray(new String[0]);
    }

    // Puts a backslash before each of the characters. Example: "a\b" with "\" gives "a\\b".
    public static String escapeChars(String line, String chars) {
        StringBuilder sb = new StringBuilder();
        for (char c : line.toCharArray()) {
            if (chars.indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    // Replaces $NAME and ${NAME} by the environment's values. Returns null when nothing was
    // expanded.
    public static String expandEnvVars(String path) {
        Matcher m = ENV_VAR.matcher(path);
        StringBuffer sb = new StringBuffer();
        boolean expanded = false;
        while (m.find()) {
            String value = System.getenv(m.group(1) != null ? m.group(1) : m.group(2));
            if (value != null) {
                expanded = true;
                m.appendReplacement(sb, Matcher.quoteReplacement(value));
            }
        }
        m.appendTail(sb);
        return expanded ? sb.toString() : null;
    }
}
