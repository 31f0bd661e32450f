/*
 * Each test feeds a script to the client through ClientTestBase and checks the printed text with
 * has and count. Some tests check the exit status left in exitCode or the table contents read back
 * through db. typeAhead must come before run or exec: it queues the lines that interactive prompts
 * will read, and its returned stream shows which prompts were printed.
 */
package com.drararix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The rules the commands rest on: statement joining, command words, substitution, COLUMN FORMAT,
 * WHENEVER, EXIT codes, the connect string and the splitting of command arguments.
 */
public class RulesTest extends ClientTestBase {

    @Test
    public void statementJoining() throws Exception {
        // Semicolons inside quotes, quoted identifiers and comments do not end a statement, and a
        // trailing "-" joins the next line. So these lines form exactly nine selects, matching the
        // count of nine "1 row retrieved." below.
        String out = run("select 'a;b'\n as c1;\n"
                + "select 'x\ny;'\n as c2;\n"
                + "select 9 as \"c;9\"\n, 0 as d;\n"
                + "-- a comment line ;\n"
                + "select 3 -- a comment ; after code\n as c3;\n"
                + "/* a block ;\n comment */ select 4 as c4;\n"
                + "select /* ; */ 5 as c5;\n"
                + "select -\n6 as c6;\n"
                + "select 7\n as c7\n;\n"
                + "REM a remark -\nselect 8 as c8\n/\n");
        assertFalse(out, out.contains("ERROR"));
        // No line here may be taken as a client command, which would print "completed".
        assertFalse(out, out.contains("completed"));
        assertEquals(out, 9, count(out, "1 row retrieved."));
        // A value that holds a newline is printed line by line, and each line is padded to the
        // column width.
        has(out, "a;b", "x   \ny;  ", "C;9           D\n----------- -----------\n          9           0",
                "C3\n-----------\n          3", "C4\n-----------\n          4", "C5\n-----------\n          5",
                "C6\n-----------\n          6", "C7\n-----------\n          7", "C8\n-----------\n          8");
    }

    @Test
    public void commandWords() throws Exception {
        // This line answers the "acc tq_e" prompt, so "prompt &tq_d &tq_e" prints "9 tq_in".
        typeAhead("tq_in\n");
        // "." closes the buffer without running it, "del" drops its second line, and both "li" and
        // "l 1" then show the one line left. "dele;" is not taken as a command word, so it goes to
        // the server as SQL.
        String out = run("select 1 as a\n, 2 as b\n.\ndel\nli\nl 1\n"
                + "col tq_c format a4\ncol\n"
                + "pro tq prompt\nrem select 1;\n"
                + "def tq_d = 9\nacc tq_e\nprompt &tq_d &tq_e\nundef tq_d\nsho user\n"
                + "dele;\ncommit;\nrollback;\nreset work_mem;\nexplain select 1;\n");
        has(out, "  1* select 1 as a\n  1* select 1 as a\n", "COLUMN TQ_C ON\nFORMAT a4\n", "tq prompt\n", "9 tq_in\n",
                "USER is \"enterprisedb\"", "syntax error at or near \"dele\"", "COMMIT completed.",
                "ROLLBACK completed.", "RESET completed.", "QUERY PLAN");
        // Only "dele" fails, because commit, rollback, reset and explain all pass through to the
        // server.
        assertEquals(out, 1, count(out, "ERROR"));
        // "ex" is EXIT, while "exe" is none of EXIT and EXECUTE
        out = exec("exe;\nex 4\nprompt tq not reached\n");
        assertEquals(4, exitCode);
        has(out, "syntax error at or near \"exe\"");
        assertFalse(out.contains("tq not reached"));
    }

    @Test
    public void substitution() throws Exception {
        // "&&" defines tq_n from the first answer, 7, so "&tq_n" reuses it without asking again
        // and "8" is never read. This gives 7+1=8 and 7+2=9.
        ByteArrayOutputStream shown = typeAhead("7\n8\n");
        // A "." after a variable name ends the name and is dropped. After "set concat +", "+"
        // plays that role and ".cd" stays literal, which gives "ab.cd".
        String out = run("set verify off\nselect\n&&tq_n + 1 as a;\nselect &tq_n + 2 as b;\ndefine tq_n\n"
                + "define tq_v = ab\nprompt &tq_v.cd\nset concat +\nprompt &tq_v+cd &tq_v.cd\n"
                + "column n new_value tq_nv\nselect 42 as n;\nprompt nv=&tq_nv\n");
        assertEquals("Enter value for tq_n: ", shown.toString());
        has(out, "A\n-----------\n          8\n", "B\n-----------\n          9\n", "DEFINE TQ_N = \"7\"",
                "abcd\nabcd ab.cd\n", "nv=42\n");
    }

    @Test
    public void columnFormat() throws Exception {
        // Each illegal or missing format and the unknown option only prints an error, so tq_n
        // keeps 999.99. With that format 3.14159 prints as 3.14, while format a3 wraps 'abcdef'
        // into "abc" and "def" and cuts the heading to "TQ_".
        String out = run("column tq_a format a3\ncolumn tq_n format 999.99\ncolumn tq_n format xx9\n"
                + "column tq_n format a\ncolumn tq_n format\ncolumn tq_n bogus\n"
                + "select 'abcdef' as tq_a, 3.14159 as tq_n;\ncolumn tq_n\n");
        has(out, "ERROR: Format string \"xx9\" is illegal.\nERROR: Format string \"a\" is illegal.\n"
                + "ERROR: format string is missing.\nERROR: COLUMN option \"bogus\" is unknown.\n",
                "TQ_    TQ_N\n--- -------\nabc    3.14\ndef        \n", "COLUMN TQ_N ON\nFORMAT 999.99\n");
    }

    @Test
    public void wheneverParsing() throws Exception {
        db("create table tq_wh (a int)");
        try {
            // Only "continue rollback" takes effect, so the division error rolls back the insert
            // and the script goes on with status 0.
            String out = exec("whenever sqlerror continue rollback\nwhenever sqlerror continue maybe\n"
                    + "whenever sqlerror exit 3 default\nwhenever sqlerror\nwhenever oserror exit\n"
                    + "insert into tq_wh values (1);\nselect 1/0;\ncommit;\nprompt tq went on\n");
            assertEquals(0, exitCode);
            assertEquals(out, 4, count(out, "Usage: WHENEVER SQLERROR"));
            has(out, "division by zero\n\nRollback complete.", "tq went on");
            assertEquals("0", db("select count(*) from tq_wh"));
            // "exit 9 commit" commits the insert before leaving, so the row count becomes 1.
            out = exec("whenever sqlerror exit 9 commit\ninsert into tq_wh values (1);\nselect 1/0;\n");
            assertEquals(9, exitCode);
            assertEquals("1", db("select count(*) from tq_wh"));
        } finally {
            db("drop table tq_wh");
        }
    }

    @Test
    public void exitCodes() throws Exception {
        db("create table tq_ex (a int)");
        try {
            // "exit 7 rollback" drops the first insert, and "quit warning" exits with 2 but keeps
            // the second row. A bad argument gives status 1, and a bare exit gives 0.
            exec("insert into tq_ex values (1);\nexit 7 rollback\n");
            assertEquals(7, exitCode);
            assertEquals("0", db("select count(*) from tq_ex"));
            exec("insert into tq_ex values (2);\nquit warning\n");
            assertEquals(2, exitCode);
            assertEquals("2", db("select a from tq_ex"));
            has(exec("exit bogus\n"), "Invalid EXIT/QUIT command");
            assertEquals(1, exitCode);
            exec("exit\n");
            assertEquals(0, exitCode);
        } finally {
            db("drop table tq_ex");
        }
    }

    @Test
    public void connectString() throws Exception {
        // The test uses its own Settings so it can check the connection state and close the
        // connection at the end.
        Settings s = new Settings();
        ByteArrayOutputStream shown = typeAhead("secret\n");
        // The password "p@ss" holds an "@" and still connects. A bad targetServerType disconnects
        // first, so "show user" then prints an empty user. The last connect gives no password, so
        // it prompts once.
        String out = run(s, "connect enterprisedb/p@ss@localhost:5444/edb\nshow user\n"
                + "connect enterprisedb/x@localhost:1,localhost/edb\n"
                + "connect enterprisedb/x@localhost:5444/edb?targetServerType=bogus\nshow user\n"
                + "connect enterprisedb/x@localhost:5444/tq_nodb\n"
                + "connect enterprisedb@localhost:5444/edb?targetServerType=primary\nshow user\n");
        has(out, "USER is \"enterprisedb\"\nDisconnected.\n", "Disconnected.\n"
                + "EDB-0002: ERROR: Invalid targetServerType value: \"bogus\"\nUSER is \"\"\n",
                "database \"tq_nodb\" does not exist");
        assertEquals(3, count(out, "Connected to"));
        assertEquals("Password: ", shown.toString());
        assertTrue(s.isConnectedDB);
        // This closes the connection so it does not outlive the test.
        capture(s::disconnectDB);
    }

    @Test
    public void argumentSplitting() throws Exception {
        File f = new File(tmp.getRoot(), "tq_arg.sql");
        // The script prints its first two arguments, &1 and &2.
        Files.write(f.toPath(), "prompt [&1] [&2]\n".getBytes());
        // The quotes around 'a b' keep it as one define value and one script argument. A statement
        // still ends when spaces follow its ";", and list shows it without the ";".
        String out = run("define tq_q = 'a b';\ndefine tq_q\ncolumn tq_h heading \"Two words\";\n"
                + "select 1 as tq_h;\n@" + f + " 'a b' c;\nselect 2 as tq_t;   \nlist;\n");
        has(out, "DEFINE TQ_Q = \"a b\"\n", "Two words\n-----------\n          1\n", "[a b] [c]\n",
                "TQ_T\n-----------\n          2\n", "  1* select 2 as tq_t\n");
    }
}
