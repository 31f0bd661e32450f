package com.drararix;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import jline.UnsupportedTerminal;
import jline.console.ConsoleReader;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * What the tests share: the client run in-process over a script, or as a process, and a plain
 * JDBC connection to read the database back. Needs the stand-in server (stubs/start-postgres.sh).
 */
public abstract class ClientTestBase {

    static final String LOGIN = "enterprisedb/x@localhost:5444/edb";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public Timeout timeout = Timeout.seconds(90);

    // The exit code of the last exec().
    int exitCode;

    // What exec() adds to the command line after the login.
    String[] commandArgs = {};

    interface Block {
        void run() throws Exception;
    }

    // What the block printed on System.out.
    static String capture(Block b) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            b.run();
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    static void has(String out, String... parts) {
        for (String part : parts) {
            assertTrue("missing <" + part + "> in:\n" + out, out.contains(part));
        }
    }

    static int count(String out, String part) {
        return out.split(Pattern.quote(part), -1).length - 1;
    }

    static Settings connect() throws Exception {
        Settings s = new Settings();
        capture(() -> s.connectDB(LOGIN));
        return s;
    }

    // Runs the script as a script file is run (not interactive) and returns what it printed.
    static String run(Settings s, String script) throws Exception {
        return capture(() -> new ProcessInput().inputLooper(new BufferedReader(new StringReader(script)), s, false));
    }

    // Connects, runs the script and disconnects.
    static String run(String script) throws Exception {
        return run(connect(), script + "disconnect\n");
    }

    // The console that ACCEPT, PASSWORD and a missing password read from; returns what it shows.
    static ByteArrayOutputStream typeAhead(String lines) throws Exception {
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        EDBPlus.in = new ConsoleReader(new ByteArrayInputStream(lines.getBytes()), shown, new UnsupportedTerminal());
        return shown;
    }

    // Runs SQL over a connection of its own; returns the first column of all rows joined by ",".
    static String db(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5444/edb", "enterprisedb", "x");
             Statement st = c.createStatement()) {
            if (!st.execute(sql)) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            ResultSet rs = st.getResultSet();
            while (rs.next()) {
                sb.append(sb.length() > 0 ? "," : "").append(rs.getString(1));
            }
            return sb.toString();
        }
    }

    // Runs the program as a process, connected, with the script on stdin; env holds name, value
    // pairs. Sets exitCode and returns the output.
    String exec(String script, String... env) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "com.drararix.EDBPlus", "-S", LOGIN);
        pb.command().addAll(Arrays.asList(commandArgs));
        for (int i = 0; i + 1 < env.length; i += 2) {
            pb.environment().put(env[i], env[i + 1]);
        }
        pb.redirectErrorStream(true);
        pb.directory(tmp.getRoot());
        Process p = pb.start();
        try (OutputStream o = p.getOutputStream()) {
            o.write(script.getBytes());
        }
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue("the client did not end", p.waitFor(60, TimeUnit.SECONDS));
        exitCode = p.exitValue();
        return out;
    }
}
