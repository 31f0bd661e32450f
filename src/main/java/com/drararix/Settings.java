/*
 * Holds one console session's state and the commands that act on it. SET checks each value with
 * onOff, number or singleChar and reports any rejection as a single message, while SHOW reads the
 * same fields back through the shared VARIABLES abbreviation table. connectDB parses the login
 * text, asks for a missing user or password, and marks the session connected only once the
 * handler's connection is made. disconnectDB resets that state and swaps in a fresh handler. The
 * buffer commands turn currentBuffer into a list with bufferLines, edit it, and write it back with
 * setBufferLines, keeping currentBufferLine as the 1-based current line, or 0 when the buffer is
 * empty.
 */
package com.drararix;

import com.drararix.db.DBHandler;
import com.drararix.db.EDBDBHandler;
import com.drararix.exception.InternalException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import jline.console.ConsoleReader;

/**
 * The session: system variables (SET / SHOW), COLUMN and DEFINE entries, the SQL buffer, the
 * spool file and the database connection.
 */
@SuppressWarnings({"rawtypes"})
public class Settings {

    // Exit statuses; main passes SUCCESS to System.exit when input ends.
    public static final int SUCCESS = 0;
    public static final int FAILURE = 1;
    public static final int WARNING = 2;

    public static boolean isInteractive = false;

    // System variables, as SET changes them.
    public String autocommit        = "OFF";
    // Only matters while autocommit is "ON": SET AUTOCOMMIT 5 stores "ON" with 5, which turns the
    // connection's own autocommit off and makes SHOW print 5.
    public int autocommitRows       = 1;
    public String colSep            = " ";
    // The character '\0' stands for CONCAT OFF, both in set and in showVariable.
    public char concat              = '.';
    // Either the word "OFF" or a single substitution character.
    public String define            = "&";
    public String echo              = "OFF";
    public String feedback          = "ON";
    // Used with feedback "ON" as the least row count to report; SET FEEDBACK 6 stores "ON" with 6.
    public int feedbackRows         = 1;
    // An empty string means HEADSEP OFF, and PrintUtils then keeps a heading on one line.
    public String headSep           = "|";
    // SET never stores 0 or a negative value here, because PrintUtils breaks output lines at this
    // width.
    public int lineSize             = 80;
    public int newPage              = 1;
    public String nul               = "";
    // Zero turns pages off: printPreHeader then prints no NEWPAGE lines.
    public int pageSize             = 14;
    public String serverOutput      = "OFF";
    public String sqlCase           = "MIXED";
    public String sqlPrompt         = "SQL> ";
    public String sqlTerminator     = ";";
    public String timing            = "OFF";
    public String verify            = "ON";
    public boolean silent           = false;

    // SET and SHOW names, each with the length of its shortest abbreviation.
    private static final String[][] VARIABLES = {
        {"AUTOCOMMIT", "4"}, {"COLSEP", "6"}, {"CONCAT", "3"}, {"DEFINE", "3"}, {"ECHO", "4"},
        {"FEEDBACK", "4"}, {"HEADSEP", "5"}, {"LINESIZE", "3"}, {"NEWPAGE", "4"}, {"NULL", "4"},
        {"PAGESIZE", "5"}, {"SERVEROUTPUT", "9"}, {"SQLCASE", "4"}, {"SQLPROMPT", "4"},
        {"TIMING", "4"}, {"VERIFY", "3"}};

    public Vector columnVector      = new Vector();
    public int columnKount          = 0;
    public Vector variableVector    = new Vector();
    public int variableKount        = 0;

    // The SQL buffer, its lines joined by "\n", without the terminator.
    public String currentBuffer     = "";
    // 1-based index of the current buffer line, or 0 when the buffer is empty; LIST, DEL, INPUT
    // and loading all move it.
    public int currentBufferLine    = 0;

    public boolean isConnectedDB    = false;
    public String userDB            = "";
    // Kept after connecting so PASSWORD can check the old password locally.
    private String passwordDB       = "";
    // Replaced with a new instance by every disconnectDB.
    private DBHandler dbHandler     = new EDBDBHandler();

    // Null whenever no spool file is open; spool uses this to tell the two states apart.
    PrintWriter spoolWriter         = null;
    private String spoolFile        = "";

    public DBHandler getDBHandler() {
        return dbHandler;
    }

    //--------------------------------------------------------------------------
    // Connecting
    //--------------------------------------------------------------------------

    // Takes user[/password][@host[:port][,host[:port]...][/db][?options]].
    public void connectDB(String login) {
        String text = Util.rTrim(login, this).trim();
        // Any open connection is dropped first, so it is lost even if the new login fails.
        if (isConnectedDB) {
            disconnectDB();
        }
        String user = text;
        String password = null;
        String hostPart = "";
        String options = null;
        // The last '@' is used, so "scott/p@ss@db1/sales" keeps "scott/p@ss" as the user part and
        // "db1/sales" as the host part.
        int at = text.lastIndexOf('@');
        if (at >= 0) {
            user = text.substring(0, at);
            hostPart = text.substring(at + 1);
        }
        // The first '/' splits off the password, so a password may itself hold '/'. Text with no
        // slash leaves password null, which later triggers a prompt, while "scott/" gives an empty
        // password and no prompt.
        int slash = user.indexOf('/');
        if (slash >= 0) {
            password = user.substring(slash + 1);
            user = user.substring(0, slash);
        }
        int question = hostPart.indexOf('?');
        if (question >= 0) {
            // The options keep their leading '?'.
            options = hostPart.substring(question);
            hostPart = hostPart.substring(0, question);
        }
        // The handler's default database applies unless text after the first '/' of the host part
        // names one.
        String dbName = dbHandler.getDefaultDBName();
        slash = hostPart.indexOf('/');
        if (slash >= 0) {
            dbName = hostPart.substring(slash + 1);
            hostPart = hostPart.substring(0, slash);
        }
        // "h1:5444,h2" gives hosts h1 and h2 with ports "5444" and the handler's default. A login
        // without '@' splits "" into one empty entry, which becomes localhost with the default
        // port.
        String[] hostPorts = hostPart.split(",");
        String[] hosts = new String[hostPorts.length];
        String[] ports = new String[hostPorts.length];
        for (int i = 0; i < hostPorts.length; i++) {
            int colon = hostPorts[i].lastIndexOf(':');
            hosts[i] = colon >= 0 ? hostPorts[i].substring(0, colon) : hostPorts[i];
            ports[i] = colon >= 0 ? hostPorts[i].substring(colon + 1) : dbHandler.getDefaultDBPort();
            // An entry such as ":5444" still names a host: localhost.
            if (hosts[i].length() == 0) {
                hosts[i] = "localhost";
            }
        }
        // Only a missing user is prompted for; the typed line is used as it stands.
        if (user.length() == 0) {
            user = readInput("Username: ", null);
        }
        if (password == null) {
            // Mask 0 keeps the password from echoing on a terminal.
            password = readInput("Password: ", (char) 0);
        }
        try {
            Connection conn = dbHandler.createConnection(hosts, ports, dbName, user, password, options);
            // The new connection follows the current SET AUTOCOMMIT mode, through the same rule
            // that setAutocommit applies.
            conn.setAutoCommit(isConnectionAutoCommit());
            dbHandler.setFetchSize(this);
            // Connected state, user and password are recorded only after the connection and fetch
            // size succeed; any exception before this leaves them unset.
            isConnectedDB = true;
            userDB = user;
            passwordDB = password;
            String[] hostPort = dbHandler.readDatabaseServerHostPort();
            // The server the handler reports wins; otherwise the first host and port from the
            // login text are shown.
            String server = hostPort != null && hostPort[0] != null ? hostPort[0] + ":" + hostPort[1] : hosts[0] + ":" + ports[0];
            Util.println("\nConnected to " + conn.getMetaData().getDatabaseProductName() + " "
                    + conn.getMetaData().getDatabaseProductVersion() + " (" + server + "/" + dbName + ") AS " + user + "\n", this);
        } catch (InternalException e) {
            // The error code is zero-padded to four digits, so code 12 prints as "EDB-0012".
            Util.println("EDB-" + Util.padLeft("" + e.getErrorCode(), '0', 4) + ": " + e.getMessage(), this);
            // A failed login resets the session exactly as a disconnect does, including a fresh
            // handler.
            disconnectDB();
        } catch (ClassNotFoundException | SQLException e) {
            Util.println(e.getMessage(), this);
            disconnectDB();
        }
    }

    public void disconnectDB() {
        Connection conn = dbHandler.getConnection();
        // Only a live connection is closed and announced; otherwise the method just resets the
        // fields below.
        if (isConnectedDB && conn != null) {
            try {
                conn.close();
                Util.println("Disconnected.", this);
            } catch (SQLException e) {
                Util.println(e.getMessage(), this);
            }
        }
        isConnectedDB = false;
        userDB = "";
        // A new handler holds no closed statement.
        dbHandler = new EDBDBHandler();
    }

    // ON and IMMEDIATE let the connection commit each statement itself; OFF and n leave it to
    // COMMIT and to the DML count in handleCommandComplete.
    private boolean isConnectionAutoCommit() {
        // ON with a count of 1, or IMMEDIATE, gives true; ON with 5 or OFF gives false.
        return autocommit.equals("IMMEDIATE") || (autocommit.equals("ON") && autocommitRows == 1);
    }

    // Reads a line from the console; on a terminal a mask of 0 echoes nothing.
    private static String readInput(String prompt, Character mask) {
        try {
            // Builds a reader on demand when main has not set one up.
            if (EDBPlus.in == null) {
                EDBPlus.in = new ConsoleReader();
            }
            // The mask is passed only on a terminal; otherwise null is passed, so nothing is
            // masked.
            String line = EDBPlus.in.readLine(prompt, EDBPlus.isTerminal ? mask : null);
            // End of input counts as an empty answer rather than null.
            return line == null ? "" : line;
        } catch (IOException e) {
            return "";
        }
    }

    // Prompts with the variable's name and returns the typed line, or "" at end of input.
    public String accept(String varName) {
        return readInput("Enter value for " + varName + ": ", null);
    }

    //--------------------------------------------------------------------------
    // SET and SHOW
    //--------------------------------------------------------------------------

    // The full name of a SET / SHOW variable, or null.
    private static String variableName(String word) {
        String upper = word.toUpperCase();
        for (String[] v : VARIABLES) {
            // A word matches when it is a prefix of the full name at least as long as the given
            // minimum: "LIN" gives LINESIZE, "LI" and "NUL" give null. The table is searched in
            // order and the first match wins.
            if (v[0].startsWith(upper) && upper.length() >= Integer.parseInt(v[1])) {
                return v[0];
            }
        }
        return null;
    }

    public void set(String line) {
        String[] tokens = Util.tokenSplitter(Util.rTrim(line, this), this, true);
        // At least three tokens are needed: SET, the name and one value word.
        if (tokens.length < 3) {
            Util.println("ERROR: Usage: SET variable value", this);
            return;
        }
        String name = variableName(tokens[1]);
        // Every token after the name is joined back with single spaces, so a value such as a
        // prompt may be several words.
        String value = String.join(" ", Arrays.copyOfRange(tokens, 2, tokens.length));
        String upper = value.toUpperCase();
        if (name == null) {
            Util.println("ERROR: Unknown SET option \"" + tokens[1] + "\".", this);
            return;
        }
        try {
            // Each case either assigns its field or throws; NumberFormatException is an
            // IllegalArgumentException too, so a non-number reaches the single error message
            // below.
            switch (name) {
                case "AUTOCOMMIT":
                    setAutocommit(upper);
                    break;
                case "COLSEP":
                    colSep = value;
                    break;
                case "CONCAT":
                    // ON restores '.' and OFF stores '\0'; any other value must pass singleChar.
                    concat = upper.equals("OFF") ? '\0' : upper.equals("ON") ? '.' : singleChar(value);
                    break;
                case "DEFINE":
                    define = upper.equals("OFF") ? "OFF" : upper.equals("ON") ? "&" : "" + singleChar(value);
                    break;
                case "ECHO":
                    echo = onOff(upper);
                    break;
                case "FEEDBACK":
                    if (upper.equals("ON") || upper.equals("OFF")) {
                        feedback = upper;
                        feedbackRows = 1;
                    } else {
                        // A number sets the count and turns feedback OFF for 0; SET FEEDBACK 0
                        // therefore equals SET FEEDBACK OFF.
                        feedbackRows = number(value);
                        feedback = feedbackRows > 0 ? "ON" : "OFF";
                    }
                    break;
                case "HEADSEP":
                    headSep = upper.equals("OFF") ? "" : upper.equals("ON") ? "|" : "" + singleChar(value);
                    break;
                case "LINESIZE":
                    int size = number(value);
                    // number() already rejects negatives; zero is refused here as well.
                    if (size == 0) {
                        throw new IllegalArgumentException();
                    }
                    lineSize = size;
                    break;
                case "NEWPAGE":
                    newPage = number(value);
                    break;
                case "NULL":
                    nul = value;
                    break;
                case "PAGESIZE":
                    pageSize = number(value);
                    break;
                case "SERVEROUTPUT":
                    serverOutput = onOff(upper);
                    break;
                case "SQLCASE":
                    if (!upper.equals("MIXED") && !upper.equals("UPPER") && !upper.equals("LOWER")) {
                        throw new IllegalArgumentException();
                    }
                    sqlCase = upper;
                    break;
                case "SQLPROMPT":
                    sqlPrompt = value;
                    break;
                case "TIMING":
                    timing = onOff(upper);
                    break;
                // Only VERIFY lands here, since each of the other fifteen names in VARIABLES has
                // its own case.
                default:
                    verify = onOff(upper);
            }
        } catch (IllegalArgumentException | SQLException e) {
            Util.println("ERROR: Invalid value \"" + value + "\" for SET " + name + ".", this);
        }
    }

    private void setAutocommit(String value) throws SQLException {
        // The old mode is kept so a switch away from connection-side commits can be detected after
        // the fields change.
        boolean wasCommitting = isConnectionAutoCommit();
        if (value.equals("ON") || value.equals("OFF") || value.equals("IMMEDIATE")) {
            autocommit = value;
            autocommitRows = 1;
        } else {
            // SET AUTOCOMMIT 0 stores OFF; SET AUTOCOMMIT 10 stores ON with 10 rows, which leaves
            // the connection's own autocommit off.
            autocommitRows = number(value);
            autocommit = autocommitRows > 0 ? "ON" : "OFF";
        }
        if (isConnectedDB) {
            // The connection is switched first, and the commit below then runs in the new mode.
            dbHandler.getConnection().setAutoCommit(isConnectionAutoCommit());
            if (wasCommitting && !isConnectionAutoCommit()) {
                // every earlier statement is committed: the DML count starts afresh
                dbHandler.commit(this);
            }
            dbHandler.setFetchSize(this);
        }
    }

    private static String onOff(String value) {
        // set passes the value upper-cased, so "on" is accepted here as "ON".
        if (!value.equals("ON") && !value.equals("OFF")) {
            throw new IllegalArgumentException();
        }
        return value;
    }

    // A count: a whole number, zero or more.
    private static int number(String value) {
        // Text such as "ten" throws NumberFormatException, which set reports as an invalid value.
        int n = Integer.parseInt(value);
        if (n < 0) {
            throw new IllegalArgumentException();
        }
        return n;
    }

    private static char singleChar(String value) {
        // Exactly one character that is neither a letter, a digit nor white space: "#" passes,
        // while "a", "ab" and " " are rejected.
        if (value.length() != 1 || Character.isLetterOrDigit(value.charAt(0)) || Character.isWhitespace(value.charAt(0))) {
            throw new IllegalArgumentException();
        }
        return value.charAt(0);
    }

    public String show(String line) {
        String[] tokens = Util.tokenSplitter(Util.rTrim(line, this), this);
        if (tokens.length < 2) {
            return "ERROR: Usage: SHO[W] {variable | ALL | USER | PARAM[ETERS] [name]}";
        }
        String word = tokens[1].toUpperCase();
        if (word.equals("ALL")) {
            StringBuilder sb = new StringBuilder();
            for (String[] v : VARIABLES) {
                sb.append(sb.length() > 0 ? "\n" : "").append(showVariable(v[0]));
            }
            return sb.toString();
        }
        if (word.equals("USER")) {
            return "USER is \"" + userDB + "\"";
        }
        // "PARAM" up to "PARAMETERS" match; "PARA" and "PARAMS" do not. An optional third token
        // filters the names.
        if ("PARAMETERS".startsWith(word) && word.startsWith("PARAM")) {
            return showParameters(tokens.length > 2 ? tokens[2] : "");
        }
        // ALL, USER and PARAMETERS are tested first, so they are never taken as abbreviations.
        String name = variableName(word);
        if (name == null) {
            return "ERROR: Unknown SHOW option \"" + tokens[1] + "\".";
        }
        return showVariable(name);
    }

    private String showVariable(String name) {
        String value;
        switch (name) {
            case "AUTOCOMMIT":
                // A row count above 1 is shown as that number instead of ON.
                value = autocommit.equals("ON") && autocommitRows > 1 ? "" + autocommitRows : autocommit;
                break;
            case "COLSEP":
                value = "\"" + colSep + "\"";
                break;
            case "CONCAT":
                value = concat == '\0' ? "OFF" : "\"" + concat + "\"";
                break;
            case "DEFINE":
                value = define.equals("OFF") ? "OFF" : "\"" + define + "\"";
                break;
            case "ECHO":
                value = echo;
                break;
            case "FEEDBACK":
                // With a count of 6 this prints "feedback ON for 6 or more rows".
                value = feedback.equals("ON") && feedbackRows > 1 ? "ON for " + feedbackRows + " or more rows" : feedback;
                break;
            case "HEADSEP":
                value = headSep.length() == 0 ? "OFF" : "\"" + headSep + "\"";
                break;
            case "LINESIZE":
                value = "" + lineSize;
                break;
            case "NEWPAGE":
                value = "" + newPage;
                break;
            case "NULL":
                value = "\"" + nul + "\"";
                break;
            case "PAGESIZE":
                value = "" + pageSize;
                break;
            case "SERVEROUTPUT":
                value = serverOutput;
                break;
            case "SQLCASE":
                value = sqlCase;
                break;
            case "SQLPROMPT":
                value = "\"" + sqlPrompt + "\"";
                break;
            case "TIMING":
                value = timing;
                break;
            default:
                value = verify;
        }
        // For example "linesize 80": the lower-case name, then the value.
        return name.toLowerCase() + " " + value;
    }

    // The server's settings whose names hold the given text.
    private String showParameters(String varName) {
        if (!isConnectedDB) {
            return "Not connected";
        }
        StringBuilder sb = new StringBuilder(Util.padRight("NAME", ' ', 40) + " VALUE\n"
                + Util.padRight("", '-', 40) + " " + Util.padRight("", '-', 30));
        try (Statement st = dbHandler.getConnection().createStatement();
             ResultSet rs = st.executeQuery(dbHandler.getServerVarSQL(varName))) {
            while (rs.next()) {
                sb.append("\n" + Util.padRight(rs.getString(1), ' ', 40) + " " + rs.getString(2));
            }
        } catch (SQLException e) {
            return e.getMessage();
        }
        return sb.toString();
    }

    //--------------------------------------------------------------------------
    // The SQL buffer
    //--------------------------------------------------------------------------

    private List<String> bufferLines() {
        // The empty buffer gives an empty list instead of the one empty line that split would
        // return. The result is a mutable copy that callers edit and then store with
        // setBufferLines.
        return new ArrayList<>(currentBuffer.length() == 0 ? List.of() : Arrays.asList(currentBuffer.split("\n")));
    }

    private void setBufferLines(List<String> lines) {
        currentBuffer = String.join("\n", lines);
    }

    public void setCurrentBuffer(String sql) {
        currentBuffer = sql;
        // The current line becomes the last one: 3 for a three-line statement, 0 for an empty one.
        currentBufferLine = bufferLines().size();
    }

    private void printBufferLine(List<String> lines, int n) {
        Util.println(Util.padLeft("" + n, ' ', 3) + (n == currentBufferLine ? "* " : "  ") + lines.get(n - 1), this);
    }

    // The lines that LIST or DEL name: none (the given default), n, n m, * (the current line) or
    // LAST. Returns null after printing the error.
    private int[] bufferRange(String arg, List<String> lines, int[] range) {
        // An empty buffer is an error even when line numbers are given.
        if (lines.isEmpty()) {
            Util.println("ERROR: No lines in SQL buffer.", this);
            return null;
        }
        String[] tokens = Util.tokenSplitter(Util.rTrim(arg, this), this);
        try {
            // Only the first two tokens are read; a third one fails the check below.
            for (int i = 0; i < tokens.length && i < 2; i++) {
                String t = tokens[i].toUpperCase();
                // "*" with no current line yields 0, which the range check rejects.
                range[i] = t.equals("*") ? currentBufferLine : t.equals("LAST") ? lines.size() : Integer.parseInt(t);
            }
            if (tokens.length == 1) {
                range[1] = range[0];
            }
        } catch (NumberFormatException e) {
            // A non-number sets the start to -1 so the check below reports it.
            range[0] = -1;
        }
        // In a three-line buffer, "2 5" fails because 5 is past the end, and "3 2" fails because
        // the start comes after the end.
        if (tokens.length > 2 || range[0] < 1 || range[1] > lines.size() || range[0] > range[1]) {
            Util.println("ERROR: Invalid line number \"" + arg.trim() + "\".", this);
            return null;
        }
        return range;
    }

    public void bufferList(String arg) {
        List<String> lines = bufferLines();
        // With no argument the whole buffer is listed.
        int[] range = bufferRange(arg, lines, new int[] {1, lines.size()});
        if (range != null) {
            // Listing makes the last listed line the current one.
            currentBufferLine = range[1];
            for (int n = range[0]; n <= range[1]; n++) {
                printBufferLine(lines, n);
            }
        }
    }

    public void bufferDelete(String arg) {
        List<String> lines = bufferLines();
        // With no argument only the current line is deleted; when the current line is 0 the range
        // [0,0] fails the check and an error is printed instead.
        int[] range = bufferRange(arg, lines, new int[] {currentBufferLine, currentBufferLine});
        if (range != null) {
            // The 1-based inclusive range maps to subList(start-1, end).
            lines.subList(range[0] - 1, range[1]).clear();
            setBufferLines(lines);
            currentBufferLine = Math.min(range[0], lines.size());
        }
    }

    // APPEND and CHANGE work on the current line; says so when there is none.
    private boolean hasCurrentLine(List<String> lines) {
        if (lines.isEmpty() || currentBufferLine < 1) {
            Util.println("ERROR: No lines in SQL buffer.", this);
            return false;
        }
        return true;
    }

    // Appends the text after the command's separating space to the current line.
    public void bufferAppend(String text) {
        List<String> lines = bufferLines();
        if (!hasCurrentLine(lines)) {
            return;
        }
        // Only one leading space is removed, so "A ,x" appends ",x", while a second space would be
        // kept.
        lines.set(currentBufferLine - 1, lines.get(currentBufferLine - 1) + text.replaceFirst("^ ", ""));
        setBufferLines(lines);
        printBufferLine(lines, currentBufferLine);
    }

    // Takes /old/new/ (any first character is the separator) and changes the current line.
    public void bufferChange(String arg) {
        List<String> lines = bufferLines();
        if (!hasCurrentLine(lines)) {
            return;
        }
        if (arg.length() < 2) {
            Util.println("ERROR: Usage: C[HANGE] /old[/new[/]]", this);
            return;
        }
        // "/emp/dept/" splits into "emp", "dept" and ""; "/emp" gives only "emp", which deletes
        // the text. The old text is matched case-insensitively at its first occurrence, and an
        // empty old text matches at position 0, so "//x" inserts x at the start.
        String[] parts = arg.substring(1).split(Pattern.quote(arg.substring(0, 1)), -1);
        String line = lines.get(currentBufferLine - 1);
        int index = line.toLowerCase().indexOf(parts[0].toLowerCase());
        if (index < 0) {
            Util.println("ERROR: String not found.", this);
            return;
        }
        line = line.substring(0, index) + (parts.length > 1 ? parts[1] : "") + line.substring(index + parts[0].length());
        lines.set(currentBufferLine - 1, line);
        setBufferLines(lines);
        printBufferLine(lines, currentBufferLine);
    }

    // Inserts the text's lines after the current line.
    public void bufferInput(String text) {
        // Leading empty lines are dropped, and input that is only blanks leaves the buffer
        // unchanged.
        String input = Util.rTrim(text, this).replaceFirst("^\n+", "");
        if (input.trim().length() == 0) {
            return;
        }
        List<String> lines = bufferLines();
        List<String> added = Arrays.asList(input.split("\n"));
        // The lines go after the current line, or at the top when the current line is 0.
        lines.addAll(currentBufferLine, added);
        setBufferLines(lines);
        // The last inserted line becomes current, so repeated INPUT keeps appending in order.
        currentBufferLine += added.size();
    }

    public void bufferClear() {
        currentBuffer = "";
        currentBufferLine = 0;
    }

    public String appendFileSuffix(String fileName) {
        // Only the last path part is checked for a dot: "dir.v1/q" becomes "dir.v1/q.sql", while
        // "q.txt" is kept.
        return new File(fileName).getName().contains(".") ? fileName : fileName + ".sql";
    }

    // SAVE file [CREATE | REPLACE | APPEND]: writes the buffer and a "/" line, so START runs it.
    public void bufferSave(String arg) {
        String[] tokens = Util.tokenSplitter(Util.rTrim(arg, this), this, true);
        String mode = tokens.length > 1 ? tokens[1].toUpperCase() : "CREATE";
        // The mode defaults to CREATE and is matched case-insensitively; a missing name or a third
        // token prints the usage.
        if (tokens.length == 0 || tokens.length > 2 || !(mode.equals("CREATE") || mode.equals("REPLACE") || mode.equals("APPEND"))) {
            Util.println("ERROR: Usage: SAV[E] filename [CREATE | REPLACE | APPEND]", this);
            return;
        }
        if (currentBuffer.trim().length() == 0) {
            Util.println("ERROR: No lines in SQL buffer.", this);
            return;
        }
        File f = new File(appendFileSuffix(tokens[0]));
        boolean exists = f.exists();
        // Only CREATE refuses an existing file; REPLACE and APPEND both create a missing one.
        if (exists && mode.equals("CREATE")) {
            Util.println("ERROR: File \"" + f.getPath() + "\" already exists. Use SAVE filename REPLACE.", this);
            return;
        }
        try (FileWriter w = new FileWriter(f, mode.equals("APPEND"))) {
            // The "/" line lets START run the file, and loadBuffer strips it again when the file
            // is read back.
            w.write(currentBuffer + "\n/\n");
        } catch (IOException e) {
            Util.println("ERROR: Unable to write file \"" + f.getPath() + "\"", this);
            return;
        }
        // "Created" is printed whenever the file did not exist before, even in APPEND mode.
        Util.println((!exists ? "Created" : mode.equals("APPEND") ? "Appended" : "Replaced") + " file " + f.getPath(), this);
    }

    // Loads a file into the buffer, less a closing "/" line and the terminator.
    private boolean loadBuffer(File f) {
        List<String> lines = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new FileReader(f))) {
            String line;
            while ((line = in.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            Util.println("ERROR: Unable to read file \"" + f.getPath() + "\"", this);
            return false;
        }
        // Trailing "/" and blank lines are removed from the end only, so a file written by SAVE
        // loads back to the same buffer.
        while (!lines.isEmpty() && (lines.get(lines.size() - 1).trim().equals("/") || lines.get(lines.size() - 1).trim().isEmpty())) {
            lines.remove(lines.size() - 1);
        }
        // setCurrentBuffer makes the last loaded line current.
        setCurrentBuffer(Util.rTrim(String.join("\n", lines), this));
        return true;
    }

    public void bufferGet(String arg) {
        String[] tokens = Util.tokenSplitter(Util.rTrim(arg, this), this, true);
        if (tokens.length != 1) {
            Util.println("ERROR: Usage: GET filename", this);
            return;
        }
        if (loadBuffer(new File(appendFileSuffix(tokens[0])))) {
            bufferList("");
        }
    }

    // EDIT file edits that file; EDIT alone edits the buffer, which then holds the edited text.
    public void editFile(String arg) {
        String[] tokens = Util.tokenSplitter(Util.rTrim(arg, this), this, true);
        // The editor named in EDITOR is used, falling back to vi.
        String editor = System.getenv("EDITOR") != null ? System.getenv("EDITOR") : "vi";
        try {
            File f;
            if (tokens.length > 0) {
                f = new File(appendFileSuffix(tokens[0]));
            } else {
                // The temporary file is written in the same form as SAVE, so loadBuffer can read
                // it back the same way.
                f = File.createTempFile("edbplus", ".sql");
                f.deleteOnExit();
                try (FileWriter w = new FileWriter(f)) {
                    w.write(currentBuffer + "\n/\n");
                }
            }
            // The path reaches the shell as $1, so blanks in it stay in one argument, while the
            // EDITOR text itself is parsed by sh and may carry options. inheritIO hands the
            // terminal to the editor, and waitFor blocks until it exits.
            new ProcessBuilder("sh", "-c", editor + " \"$1\"", "sh", f.getPath()).inheritIO().start().waitFor();
            // Only an edit of the buffer is reloaded; EDIT with a file name leaves the buffer as
            // it was.
            if (tokens.length == 0 && loadBuffer(f)) {
                bufferList("");
            }
        } catch (IOException | InterruptedException e) {
            Util.println("ERROR: Unable to run the editor \"" + editor + "\": " + e.getMessage(), this);
        }
    }

    //--------------------------------------------------------------------------
    // SPOOL, PROMPT, PAUSE, PASSWORD
    //--------------------------------------------------------------------------

    public void spool(String line, String t1) {
        // t1 is the command word as typed; the tokens come from the text after it.
        String[] tokens = Util.tokenSplitter(Util.rTrim(line.substring(t1.length()), this), this, true);
        if (tokens.length == 0) {
            Util.println(spoolWriter == null ? "not spooling currently" : "currently spooling to " + spoolFile, this);
            return;
        }
        // Any open spool is closed first, so SPOOL with a new name switches files and SPOOL OFF
        // just stops.
        if (spoolWriter != null) {
            spoolWriter.close();
            spoolWriter = null;
        } else if (tokens[0].equalsIgnoreCase("OFF")) {
            Util.println("not spooling currently", this);
        }
        if (!tokens[0].equalsIgnoreCase("OFF")) {
            try {
                // FileWriter without append truncates an existing file of that name.
                spoolWriter = new PrintWriter(new FileWriter(tokens[0]));
                spoolFile = tokens[0];
            } catch (IOException e) {
                Util.println("ERROR: Unable to open spool file \"" + tokens[0] + "\"", this);
            }
        }
    }

    public void prompt(String line, String t1) {
        // Only the one white-space character after the command word is dropped, so further
        // indentation is printed.
        Util.println(line.substring(t1.length()).replaceFirst("^\\s", ""), this);
    }

    public void pauseFunction(String text) {
        if (text.length() > 0) {
            Util.println(text, this);
        }
        try {
            // Blocks until Return is pressed; a read failure just ends the pause.
            new ProcessInput().waitForReturnPressed();
        } catch (IOException e) {
            // nothing to wait for
        }
    }

    // PASSWORD [user]: the old password is asked for the connected user, the new one twice.
    public void passwordFunction(String line, String t1) {
        if (!isConnectedDB) {
            Util.println("Not connected", this);
            return;
        }
        String[] tokens = Util.tokenSplitter(Util.rTrim(line.substring(t1.length()), this), this, true);
        if (tokens.length > 1) {
            Util.println("ERROR: Usage: PASSW[ORD] [username]", this);
            return;
        }
        String user = tokens.length == 1 ? tokens[0] : userDB;
        // The target counts as the connected user when the names match case-insensitively.
        boolean isOwn = user.equalsIgnoreCase(userDB);
        // Only the connected user's own change checks the old password, against the one stored at
        // login.
        if (isOwn && !readInput("Old password: ", (char) 0).equals(passwordDB)) {
            Util.println("ERROR: Invalid old password.", this);
            return;
        }
        String newPassword = readInput("New password: ", (char) 0);
        if (!newPassword.equals(readInput("Retype new password: ", (char) 0))) {
            Util.println("ERROR: Passwords do not match.", this);
            return;
        }
        try (Statement st = dbHandler.getConnection().createStatement()) {
            // The handler builds the statement from the user name and the new password.
            st.execute(dbHandler.getAlterUserSQL(user, newPassword));
            dbHandler.silentCommit();
            if (isOwn) {
                // Keeps the stored password in step, so a later PASSWORD checks against the new
                // one.
                passwordDB = newPassword;
            }
            Util.println("Password changed", this);
        } catch (SQLException e) {
            Util.println(e.getMessage(), this);
        }
    }
}
