/*
 * Runs each command group end to end and checks the printed text with has(). run() feeds a script
 * to the in-process input loop. exec() starts a process when a test needs an exit code, the
 * environment or a working directory, and db() checks the database over a separate connection.
 * Objects get tq-prefixed names, and the ones made outside a script are dropped in finally blocks.
 */
package com.drararix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.StringReader;
import java.nio.file.Files;

import jline.UnsupportedTerminal;
import jline.console.ConsoleReader;

import org.junit.Test;

/**
 * One short test a command group, each through the program's own classes as EDBPlus joins them.
 */
public class CommandsTest extends ClientTestBase {

    @Test
    public void connectAndDisconnect() throws Exception {
        Settings s = connect();
        // After DISCONNECT, SHOW USER prints an empty name and SQL is refused with Not connected;
        // CONNECT then reuses the same Settings.
        String out = run(s, "disconnect\nshow user\nselect 1;\nconnect enterprisedb/x@localhost\nshow user\n");
        has(out, "Disconnected.\nUSER is \"\"\nNot connected\n", ":5444/edb) AS enterprisedb",
                "USER is \"enterprisedb\"");
        assertTrue(s.isConnectedDB);
        // run(s, ...) appends no disconnect, so the session that connect() opened is closed here.
        capture(s::disconnectDB);
    }

    @Test
    public void sql() throws Exception {
        String out = run("create table tq2 (a int, b varchar(5));\n"
                + "insert into tq2 values (1, 'x'), (10, null);\n"
                + "set null ~\nset colsep |\n"
                + "select a, b, 2.50 as c\n  from tq2 order by a;\n"
                + "update tq2 set a = a + 1;\ndelete from tq2 where a = 2;\n"
                + "select a from tq2 where a > 50;\n"
                + "select a,\n nosuch from tq2;\nselect 1e20::float8 as e;\n"
                + "drop table tq2;\n");
        has(out, "Table created.", "2 rows INSERTED.",
                "          A|B    |  C\n-----------|-----|---\n          1|x    |2.5\n         10|~    |2.5\n\n2 rows retrieved.",
                "2 rows UPDATED.",
                "1 row DELETED.", "no rows selected", "ERROR near line 2:\ncolumn \"nosuch\" does not exist", "1.0E20\n", "Table dropped.");
    }

    @Test
    public void codeBlocks() throws Exception {
        String out = run("create or replace function tq3_f(x int) returns int as $$\nbegin\n  return x * 2;\nend;\n"
                + "$$ language plpgsql;\n/\nselect tq3_f(21) as r;\nexec tq3_f(1)\n"
                + "$__EDBwrapped__$\nwrapped text\n$__EDBwrapped__$\ndrop function tq3_f;\n");
        // The lines between the two identical marker lines are expected back exactly as typed.
        has(out, "Function created.", "R\n-----------\n         42\n", "wrapped text", "Function dropped.");
        // EXEC sends "BEGIN \n tq3_f(1);\n END;": the server's error is at the call, on line 2.
        has(out, "ERROR near line 2:\nsyntax error at or near \"tq3_f\"");
    }

    @Test
    public void buffer() throws Exception {
        String out = run("select 40\n.\nappend  + 1 as v\nc/40/41\ninput\n  , 'z' as w\n  , 'u' as u\n.\nrun\n"
                + "del 2 3\ni   , 3 as x\nlist\nclear buffer\n/\n");
        // The star marks the line touched last.
        has(out, "  1* select 40 + 1 as v", "  1  select 41 + 1 as v\n  2    , 'z' as w\n  3*   , 'u' as u",
                "          V W U\n----------- - -\n         42 z u",
                "\n  1  select 41 + 1 as v\n  2*   , 3 as x\nbuffer cleared\nERROR: No SQL statements to execute.");
    }

    @Test
    public void saveEditGet() throws Exception {
        File f = new File(tmp.getRoot(), "tq5.sql");
        // EDITOR is a sed command that rewrites 41 to 42 in place, so EDIT finishes without anyone
        // typing; the second SAVE reports that the file already exists.
        String out = exec("select 41 as v\n/\nsave tq5\nsave tq5\nedit tq5\nget tq5\n/\n", "EDITOR", "sed -i s/41/42/");
        has(out, "Created file tq5.sql", "already exists", "  1* select 42 as v", "          V\n-----------\n         42");
        // exec() runs in the temporary folder, so the relative name tq5 becomes tq5.sql there, and
        // the saved text ends with a / line.
        assertEquals("select 42 as v\n/\n", new String(Files.readAllBytes(f.toPath())));
    }

    @Test
    public void scripts() throws Exception {
        File dir = tmp.newFolder("sub");
        Files.write(new File(dir, "a.sql").toPath(), "prompt a got &1 and &2\n@@b.sql zz\n".getBytes());
        Files.write(new File(dir, "b.sql").toPath(), "prompt b got &1\n".getBytes());
        // The script runs from the test's working directory, yet @@b.sql is found beside a.sql, so
        // @@ resolves relative to the calling script. START b finds b.sql, and &1 and &2 take the
        // words after the file name.
        String out = run("@" + dir + "/a.sql x w\nstart " + dir + "/b qq\n");
        has(out, "a got x and w\nb got zz\nb got qq\n");
        // from the command line, an argument holding white space stays one
        commandArgs = new String[] {"@" + dir + "/a.sql", "two words", "x"};
        has(exec(""), "a got two words and x\n");
    }

    @Test
    public void substitution() throws Exception {
        typeAhead("7\n");
        String out = run("define tq_v = abc\nselect '&tq_v' as x;\naccept tq_w\nprompt w=&tq_w\n"
                + "undefine tq_v tq_v tq_w\ndefine tq_v\ndefine tq_w\nset define off\nprompt &tq_w\n");
        // After UNDEFINE, DEFINE reports both names as undefined; once SET DEFINE OFF is in force,
        // &tq_w prints as written.
        has(out, "old 1: select '&tq_v' as x\nnew 1: select 'abc' as x", "abc\n", "w=7\n",
                "ERROR: DEFINE variable \"tq_v\" is undefined.\nERROR: DEFINE variable \"tq_w\" is undefined.\n&tq_w\n");
    }

    @Test
    public void column() throws Exception {
        String out = run("column n heading 'Num|Val' format 999.99\ncolumn t format a3 truncated\n"
                + "select 3.14159 as n, 'abcdef' as t;\ncolumn t\nclear columns\ncolumn\n");
        // The heading splits at | into two lines. The 999.99 mask gives a column 7 wide, one more
        // than its 6 characters, and a3 TRUNCATED cuts abcdef to abc.
        has(out, "    Num T  \n    Val    \n------- ---\n   3.14 abc\n", "COLUMN T ON\nFORMAT a3\nTRUNCATED\n",
                "columns cleared\nERROR: No COLUMNs are defined.");
    }

    @Test
    public void setAndShow() throws Exception {
        String out = run("set colsep |\nset pagesize 3\nset newpage 0\nset feedback off\n"
                + "select generate_series(1, 2) as n;\nset sqlcase upper\nset timing on\nselect 'abc' as v;\n"
                + "set pagesize 0\nset newpage 1\nselect generate_series(3, 4);\n"
                + "show colsep\nset linesize 0\nshow all\nshow parameters work_mem\n");
        // With PAGESIZE 3 and NEWPAGE 0, each page holds a heading line, a dash line and one row,
        // so the heading repeats before each row. SQLCASE UPPER turns 'abc' into ABC and PAGESIZE
        // 0 drops the headings. LINESIZE 0 is rejected, so SHOW ALL still shows 80.
        has(out, "N\n-----------\n          1\n          N\n-----------\n          2\nV  \n---\nABC\nElapsed: ",
                "ms\n              3\n              4\nElapsed: ", "colsep \"|\"\nERROR: Invalid value \"0\" for SET LINESIZE.\n", "linesize 80\nnewpage 1\n",
                "pagesize 0\n", "sqlcase UPPER\n", "\nwork_mem ");
    }

    @Test
    public void spoolPromptPauseHostPassword() throws Exception {
        db("create role tq10_role");
        File f = new File(tmp.getRoot(), "tq10.txt");
        InputStream oldIn = System.in;
        // The newline on System.in is there for PAUSE, and the two console lines give PASSWORD the
        // new password and its repeat.
        System.setIn(new ByteArrayInputStream("\n".getBytes()));
        typeAhead("pw1\npw1\n");
        try {
            String out = run("spool " + f + "\nprompt tq10 hello\npause tq10 pause\nhost echo tq10-host\nspool off\n"
                    + "password tq10_role\n");
            // SPOOL OFF comes before PASSWORD, so the file holds only the PROMPT text, the PAUSE
            // text and the HOST output.
            has(new String(Files.readAllBytes(f.toPath())), "tq10 hello\ntq10 pause\ntq10-host\n");
            has(out, "Password changed");
            // A separate session sees a stored password for the role; 't' is the driver's string
            // form of true.
            assertEquals("t", db("select rolpassword is not null from pg_authid where rolname = 'tq10_role'"));
        } finally {
            System.setIn(oldIn);
            db("drop role tq10_role");
        }
    }

    @Test
    public void help() throws Exception {
        // The environment variable points the process at the help folder in the test's working
        // directory, and ? is taken as HELP.
        String out = exec("help index\n? del\nhelp nosuch\n", "EDBPLUS_HELP", new File("help").getAbsolutePath());
        has(out, "DESCRIBE       DISCONNECT     EDIT", "DEL\n---\n\nDeletes lines from the SQL buffer.",
                "ERROR: No HELP matching this topic was found.");
    }

    @Test
    public void describe() throws Exception {
        db("create table tq12_t (id integer not null, name varchar(20), amt numeric(8,2))");
        db("create view tq12_v as select id from tq12_t");
        db("create function tq12_f(b integer, integer, a text default 'x') returns integer as 'select 1' language sql");
        try {
            String out = run("desc tq12_t\ndescribe public.tq12_v\ndesc tq12_f\ndesc tq12_none\n");
            // The function's unnamed second parameter leaves its 40-column name cell blank, and
            // only a, the parameter with a default, is marked DEFAULT.
            has(out, " ID          ", "NOT NULL INTEGER", " NAME ", "VARCHAR2(20)", " AMT ", "NUMBER(8,2)",
                    "FUNCTION TQ12_F RETURNS INTEGER", " B" + " ".repeat(38) + "INTEGER" + " ".repeat(22) + "IN             \n"
                    + " ".repeat(40) + "INTEGER" + " ".repeat(22) + "IN             \n"
                    + " A" + " ".repeat(38) + "CLOB" + " ".repeat(25) + "IN     DEFAULT \n",
                    "ERROR: Object tq12_none not found.");
            assertEquals(2, count(out, "\n ID "));
        } finally {
            db("drop function tq12_f");
            db("drop view tq12_v");
            db("drop table tq12_t");
        }
    }

    @Test
    public void transactions() throws Exception {
        db("create table tq13 (a int primary key)");
        db("create table tq13_c (a int references tq13 deferrable initially deferred)");
        Settings s = connect();
        try {
            String out = run(s, "insert into tq13 values (1);\nrollback;\ninsert into tq13 values (2);\n"
                    + "insert into tq13 values (2);\ncommit;\n"
                    + "insert into tq13_c values (9);\ncreate table tq13_x (a int);\nset autocommit on\ninsert into tq13 values (3);\n"
                    + "set autocommit immediate\ninsert into tq13 values (4);\nset autocommit 2\ninsert into tq13 values (5);\n");
            // The foreign key error comes right after Table created., so the deferred check fails
            // when the CREATE TABLE ends the open transaction.
            has(out, "ROLLBACK completed.", "duplicate key", "COMMIT completed.",
                    "Table created.\n\nERROR: insert or update on table \"tq13_c\" violates foreign key constraint");
            // read by another session while this one is still open
            assertEquals("2,3,4", db("select a from tq13 order by a"));
        } finally {
            capture(s::disconnectDB);
            db("drop table tq13_c, tq13");
        }
    }

    @Test
    public void serverOutput() throws Exception {
        // The first notice comes before SET SERVEROUTPUT ON and must stay hidden. AUTOCOMMIT ON
        // lets the NOTIFY commit, which is when the server delivers it.
        String out = run("do $$ begin raise notice 'tq14 hidden'; end $$;\nset serveroutput on\n"
                + "do $$ begin raise notice 'tq14 shown'; end $$;\n"
                + "set autocommit on\nlisten tq14_ch;\nnotify tq14_ch;\n");
        has(out, "tq14 shown", "Asynchronous notification \"tq14_ch\" received from server process with PID ");
        assertFalse(out.contains("tq14 hidden"));
    }

    @Test
    public void wheneverAndExit() throws Exception {
        // The process ends with the code from EXIT 5, and the PROMPT after the failed division
        // never runs.
        String out = exec("whenever sqlerror exit 5\nselect 1/0;\nprompt tq15 not reached\n");
        assertEquals(5, exitCode);
        has(out, "division by zero");
        assertFalse(out.contains("tq15 not reached"));
    }

    @Test
    public void cancelRunningStatement() throws Exception {
        Settings s = connect();
        EDBPlus.sessionSettings = s;
        PipedOutputStream keys = new PipedOutputStream();
        EDBPlus.in = new ConsoleReader(new PipedInputStream(keys), new ByteArrayOutputStream(),
                new UnsupportedTerminal());
        ProcessInput p = new ProcessInput();
        String out = capture(() -> {
            Thread t = new Thread(() -> p.execJDBCInThread("select pg_sleep(30);", s, 1, 1));
            t.start();
            // Polls up to 50 times at 100 ms, about 5 seconds, until the sleep shows as active, so
            // that Ctrl-C is not sent before the statement starts.
            for (int i = 0; i < 50 && db("select count(*) from pg_stat_activity where state = 'active'"
                    + " and query like 'select pg_sleep(30)%'").equals("0"); i++) {
                Thread.sleep(100);
            }
            keys.write(3);  // Ctrl-C reaches the monitor as character 3
            keys.flush();
            t.join(10000);
            assertFalse("the statement was not cancelled", t.isAlive());
            // A second statement on the same session shows that the cancel left the session
            // usable.
            p.execJDBCInThread("select 5 as tq16;", s, 1, 1);
            keys.write('\n');  // Enter once the statement is done: the monitor shows the prompt and ends
            keys.flush();
            p.inputLooper(new BufferedReader(new StringReader("")), s, false);  // waits for the monitor
        });
        has(out, "TQ16\n-----------\n          5\n");
        assertTrue(out, out.endsWith("SQL> "));
        capture(s::disconnectDB);
    }
}
