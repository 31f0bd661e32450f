/*
 * Reads SQL and client commands line by line from a console or a script file and assembles them
 * into statements. It tracks quotes, block and line comments, trailing-hyphen continuations,
 * terminators and BEGIN/DECLARE-style code blocks across lines. A finished statement either
 * matches a command word and goes to its handler, or is executed through the database handler.
 * Execution runs directly, or on a worker thread paired with a console monitor thread that turns
 * Ctrl-C into a statement cancel. Column settings and substitution variables live in the shared
 * Settings object, the WHENEVER SQLERROR rule lives in a field here, and START/@ scripts re-enter
 * the same loop recursively.
 */
package com.drararix;

import com.drararix.events.SQLErrorEvent;
import com.drararix.exception.InternalException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Vector;

import jline.console.ConsoleReader;

/**
 * Holds the parse and execution state of one session; the fields below are shared between the
 * input loop, result printing and the two helper threads.
 */
@SuppressWarnings({"rawtypes","unchecked"})
public class ProcessInput {

    // Result set of the most recent statement run by execJDBC.
    ResultSet rs                    = null;
    // Column descriptors for the result set being printed; initializeColumnsVector replaces it, so
    // printing a nested cursor overwrites it too.
    Vector cv                       = null;
    // Number of entries in cv; every loop over cv counts up to this value.
    int columnKount                 = 0;
    // Starts as null and stays null until a line is added to a statement; the INPUT-mode check
    // reads it only once lineStmt is at least 1.
    String stmtFirstLine            = null;
    // Output slot written by isSubVar on a match and read by processSubVars straight after, so the
    // two calls must stay next to each other.
    String variableSubstitutionValue = "";
    // Output slot written by isNewValueVar and read by processSubVars straight after, in the same
    // way as the field above.
    String newVariableValue         = "";
    // Set while an interactive statement runs on its own thread; cancelJDBCTask reads it from the
    // monitor thread.
    private JDBCWorkerThread jdbcWorkerThread              = null;
    // Console watcher started with each threaded statement; it is joined and cleared before the
    // next line is read.
    private InputStreamMonitor monitorThread               = null;
    // Directory of the script being run, with its trailing separator; "@@" paths are resolved
    // against it, and startCommand restores it after a nested script.
    private String scriptPath = "";
    // RUNNING keeps the monitor's read loop going; any other status ends it after the current
    // read.
    enum MonitorStatus{IDLE,RUNNING,STOPPED,CANCELED};
    // Label printed for a column holding a cursor, e.g. column 3 is shown as this prefix followed
    // by 3.
    private String cursorNamePrefix = "CURSOR STATEMENT : ";
    // Current WHENEVER SQLERROR rule; setupEvents replaces it only when a command parses without
    // an exception.
    private SQLErrorEvent sqlErrorEvent = new SQLErrorEvent();
    
    
    // Loops until the reader returns null (the reader is then closed) or an IOException occurs.
    // Each pass reads one line, scans it, and either adds it to the statement, runs it as a
    // command, or executes the collected SQL. startCommand calls it recursively for scripts, so
    // all per-statement state is local.
    public void inputLooper(BufferedReader in,
                          Settings s, boolean isInteractive) {

        // File line where the current statement began, used in error messages; interactive input
        // resets it to 0 after each statement.
        int   lineFile   = 0;
        // Number of lines in the current statement; 0 means the next line starts a new statement.
        int   lineStmt   = 0;
        String rLine     = null;
        // Text of the statement being collected; it is replaced with a new buffer after every run
        // or command.
        StringBuffer sql = new StringBuffer();
        // The block-comment flag, the code-block flag and both quote flags survive from one line
        // to the next, so a comment or string can span lines.
        boolean isComment        = false;
        boolean isCodeBlock      = false;
        boolean inSingleQuotes   = false;
        boolean inDoubleQuotes   = false;
        boolean isLineComment    = false;
        // Set by a trailing-hyphen line so the next prompt is the continuation marker.
        boolean lineContinued    = false;
        boolean isCompleted      = false;

        // A new loop starts with no statement lines recorded for the buffer.
        s.currentBufferLine = 0;
        boolean standardConformingStrings = true;
        int i = 0;
        // Leaves only through the returns at end of input or on a read error.
        while(true) {
            // Reassigned on every pass because a nested script sets the static flag to false; this
            // restores the caller's value once the script returns.
            Settings.isInteractive = isInteractive;
            
            
            // Prompt choice: continuation marker after a hyphen line, normal prompt at the start
            // of a statement, or a numbered prompt for later lines.
            if(!s.silent) {
                if(lineContinued && isInteractive)
                    Util.print("> ", s, s.echo.equalsIgnoreCase("ON"));
                else if(lineStmt == 0)
                    Util.printPrompt(s, isInteractive);
                else if (isInteractive)
                {
                    // E.g. with lineStmt 2 the text "3  " is padded on the left to the width of
                    // the SQL prompt.
                    String linePrompt=(lineStmt+1)+"  ";
                    Util.print(Util.padLeft(linePrompt, ' ', s.sqlPrompt.length()) , s, s.echo.equalsIgnoreCase("ON"));
                }
            }

            try {
                lineContinued = false;
                
                
                // Must run before readLine, so the monitor thread from the last statement stops
                // reading the console first.
                waitForInputStreamMonitor(s);
                

                rLine = in.readLine();

                
                // End of input: for a nested script this hands control back to startCommand.
                if(rLine == null) {
                    in.close();
                    return;
                }
                
                //check standard_conforming_strings
                if(!isCodeBlock)
                    standardConformingStrings = s.getDBHandler().isStandardConformingStrings();
                
                // The setting is read from the database only outside a code block, so all lines of
                // one block use the value read before the block began; when it is off, backslashes
                // are processed.
                if(!standardConformingStrings) // process the backslash content
                    rLine = Util.escapeChars(rLine, "\\");

            } catch(IOException ie) {
                // No line was read: the input can't be gone on with.
                Util.println(ie.getMessage(), s);
                return;
            } catch(SQLException ie) {
                Util.println(ie.getMessage(), s);
            }

            String line      = rLine;
            isLineComment    = false;
            isCompleted      = false;
            boolean wasComment       = false;
            // Scanned character by character; after the loop, i holds the index where a line
            // comment or terminator stopped the scan.
            char[] chars     = line.toCharArray();
            StringBuilder queryPart = new StringBuilder();
            int queryStartIndex = 0;
            
            // A code block's lines are not scanned, so a terminator or "--" inside a block body
            // neither ends nor cuts the line.
            for (i = 0; i < chars.length && !isCodeBlock; i++) {
                char c    = chars[i];
                char next = '\0';

                if (i < chars.length - 1) {
                    next = chars[i + 1];
                }

                
                // Each quote toggles, so a doubled quote such as 'it''s' toggles off and back on
                // and the string stays open.
                if (c == '\"' && !inSingleQuotes && !isComment) {
                    inDoubleQuotes = !inDoubleQuotes;
                    continue;
                }

                
                if (c == '\'' && !inDoubleQuotes && !isComment) {
                    inSingleQuotes = !inSingleQuotes;
                    continue;
                }

                
                // Comment markers and terminators inside quotes are ignored.
                if (inSingleQuotes || inDoubleQuotes) continue;

                
                if (c == '/' && next == '*' && !isComment) {
                    isComment = true;
                    queryPart.append(line.substring(queryStartIndex, i));
                    i++;
                    continue;
                }

                
                // wasComment records that a comment closed on this line; queryStartIndex moves
                // past the "/" so the text after the comment can be kept.
                if (c == '*' && next == '/' && (isComment || wasComment)) {
                	isComment = false;
                	//setCommentEnd
                	wasComment = true;
                	i++;
                	
                	queryStartIndex = i+1;
                    continue;
                }

                
                // Only outside a block comment; breaks with i at the first '-', which is where the
                // line gets cut below.
                if (c == '-' && next == '-' && !isComment) {
                    isLineComment = true;
                    break;
                }

                
                // Only the first character of the terminator is compared; isCompleted marks the
                // statement ready to run even if text follows it.
                if (c == s.sqlTerminator.charAt(0) && !isComment) {
                    isCompleted = true;
                    break;
                }
            }

            
            //close block comment
            if(wasComment)
            {
            	queryPart.append(" ").append(line.substring(queryStartIndex));
            }

            
            // newLine is the version added to sql; line stays the raw text used for command and
            // echo checks.
            String newLine = line;

            
            // Cuts the line at "--", e.g. "select 1 -- note" becomes "select 1 ".
            if(!isCodeBlock && isLineComment)
                newLine = newLine.substring(0, i);

            
            // A trailing '-' means the line continues; "--" comments and REM/REMARK lines are
            // excluded. The hyphen is dropped, a space added, and the line skips all command
            // parsing.
            if(!isComment && !isCodeBlock  && line.trim().endsWith("-") && !line.trim().startsWith("--") && !line.trim().toLowerCase().startsWith("rem") && !line.trim().startsWith("remark"))
            {

                line = Util.rTrim(line, s);
                // E.g. "select -" becomes "select ", then "select  " is added to sql.
                line = line.substring(0, line.length()-1);

                sql.append(line + " ");

                lineContinued = true;
                lineStmt++;
                // Set to empty, not null, so the INPUT-mode check on the next line can call trim
                // on it.
                if(stmtFirstLine == null)
                    stmtFirstLine = "";
                continue;
            }

            
            // Skipped: a blank first line, a first line that is only a line comment, or a line
            // whose only content is inside a block comment.
            if((line.trim().length() == 0  && lineStmt == 0) ||
                (newLine.trim().length() == 0 && isLineComment && lineStmt == 0)||
                ((isComment||wasComment) && queryPart.toString().trim().length() == 0))
            {
                lineFile++;
                if(lineStmt > 0)
                    lineStmt++;

                // Interactive input does not count file lines.
                if(isInteractive)
                    lineFile = 0;

                // In a script with echo on, the skipped line is still printed, with the prompt
                // only before a statement's first line.
                if(!isInteractive && s.echo.equals("ON")) {
                    if(lineStmt <= 1) {
                        Util.print(s.sqlPrompt, s);
                        Util.println(line, s);
                    } else {
                        Util.println(line, s);
                    }

                } else  if(s.echo.equals("ON") && (isLineComment || isComment || wasComment)) {
                	Util.spoolInput(line, s);
                }
                wasComment = false;
                
                continue;
            }
            
            // A line that had a comment but also real text is reduced to that text.
            if((isComment||wasComment) && queryPart.toString().trim().length() != 0)
            	newLine = queryPart.toString();
            

            
            // INPUT mode applies when an earlier line of this statement was just a prefix of
            // "input" such as "i" or "inp"; later lines go to the buffer instead of being parsed.
            boolean isInputMode = lineStmt >= 1 && stmtFirstLine.trim().toLowerCase().startsWith("i") && "input".startsWith(stmtFirstLine.trim().toLowerCase()); // check if input is specified properly. starts with i and starts with input
            if(isInputMode) {
                if(line.trim().equals(".") || line.trim().equals("/") || line.endsWith(s.sqlTerminator))
                {
                    if(line.endsWith(s.sqlTerminator)) // add the ending semicolon
                        sql.append(newLine);

                    // Drops the INPUT word and the newline after it, e.g. "input\nline2" with
                    // stmtFirstLine "input" skips 6 characters and leaves "line2".
                    String tempSQL = sql.substring(stmtFirstLine.length()+1);

                    s.bufferInput(tempSQL);

                    if(line.trim().endsWith(s.sqlTerminator)) { // check semicolon, if so, do not throw away prev buffer
                        // With a terminator, sql becomes the buffer contents, so the steps below
                        // work on the buffered text instead of the INPUT lines.
                        sql = new StringBuffer(s.currentBuffer);
                    }
                } else {
                    sql.append(newLine);
                }
            } else if (line.trim().equals(".")) {
                // "." ends the statement and keeps its text as the buffer without running it; the
                // run step below skips "." lines.
                s.currentBuffer = Util.rTrim(sql.toString(), s);
                s.currentBufferLine=lineStmt;

            } else if (line.trim().equals("/")) {
                // "/" saves a non-blank statement as the buffer; further down, "/" then runs the
                // buffer.
                if(sql != null && sql.toString().trim().length() > 0)
                {
                    s.currentBuffer = sql.toString();
                    s.currentBufferLine=lineStmt;
                }
            }
            else
                sql.append(newLine);

            // The first line of a statement also moves the file line counter forward.
            lineStmt++;
            if(lineStmt==1) lineFile++;

            // stmtFirstLine holds all text collected so far, not only the first line. The command
            // checks below read it.
            // In INPUT mode it keeps the INPUT line, so the mode lasts until its end.
            if (!isCodeBlock && !isInputMode)
                stmtFirstLine = sql.toString();

            // Scripts echo every line, with the prompt before the first; interactive input only
            // writes the line to the spool.
            if(s.echo.equals("ON")) {
                 if (!isInteractive) {
                        if (lineStmt==1) {
                            Util.println(s.sqlPrompt+line, s );
                        }
                        else {
                            Util.println(line, s );
                        }
                 } else // echo of interactive
                	 	Util.printlnSpool(line, s);
            }

            String t1="";
            String[] tokens = null;

            //parse the line to determine SQL or EDB-Plus command
            if(isCodeBlock == false) {
                // Command words are matched in lower case against the whole collected text, not
                // only the current line.
                String tempString = sql.toString().toLowerCase();

                // E.g. "c/old/new" becomes "c /old/new", so the tokenizer returns "c" as the first
                // token.
                if(tempString.startsWith("c/") && lineStmt == 1) // support for c/old/new", handle slash properly
                {
                    tempString = "c /" + sql.toString().substring(2);
                    stmtFirstLine = tempString;
                }

                // t1 stays empty when there are no tokens, and no branch below matches it then.
                tokens = Util.tokenSplitter(tempString, s);

                if(tokens.length >= 1) t1=tokens[0];
            }

            /*
             * determine if begin-end block is being used
             */

            if(isCodeBlock == false && containsBlockToken(tokens)) {
                // From here on lines are added without comment or terminator checks until a lone
                // "/" line ends the block.
                isCodeBlock = true;
                if(isComment){
                	newLine = handleNewCodeBlock(line, queryPart, sql, queryStartIndex, i);
                	isComment = false;
                }
            }
            
            
            // Code-block lines skip command matching entirely.
            if(isCodeBlock)
                ;
            else
            {
                // Stays true for any command branch that handles the line; branches that leave the
                // text to the SQL path set it to false.
                boolean edbplusCommand = true;

                // Leading spaces are removed so that substring(t1.length()) starts right after the
                // command word, e.g. "  set x" gives " x".
                stmtFirstLine = stmtFirstLine.replaceFirst("^ +","");

                // These words always go to the SQL path. The branches below accept any
                // abbreviation from a minimum prefix up to the full word: "acc" to "accept"
                // matches, while "ac" or "accepts" does not.
                if(t1.equals("select") || t1.equals("insert") || t1.equals("update") || t1.equals("delete") || t1.equals("create"))
                    edbplusCommand = false;
                else if (t1.startsWith("acc") && "accept".startsWith(t1)) {
                	// ACCEPT asks for a value, then stores it through the DEFINE parser with the
                	// value in quotes, e.g. NAME = "text".
                	stmtFirstLine = processSubVars(stmtFirstLine, 1, false, s);
                    String subVarName = Util.tokenTrim(stmtFirstLine);
                    String substitutionString = s.accept(subVarName);
                    defineSubVar(subVarName + " = \""  + substitutionString + "\"" ,s);
                }
                else if (t1.startsWith("a") && "append".startsWith(t1)) {
                    // The text after the command word is added to the buffer; substitution
                    // variables are expanded first, as in most branches below.
                    stmtFirstLine = processSubVars(stmtFirstLine, 1, false, s);
                	s.bufferAppend(stmtFirstLine.substring(t1.length(), stmtFirstLine.length()));
                }
                else if (t1.startsWith("c") && "change".startsWith(t1)) {
                    stmtFirstLine = processSubVars(stmtFirstLine, 1, false, s);
                	s.bufferChange(Util.tokenTrim(stmtFirstLine));
                }
                else if (t1.startsWith("cl") && "clear".startsWith(t1)) {
                    stmtFirstLine = processSubVars(stmtFirstLine, 1, false, s);
                	clearCommand(Util.tokenTrim(stmtFirstLine), s);
                }
                else if (t1.startsWith("col") && "column".startsWith(t1)) {
                    stmtFirstLine = processSubVars(stmtFirstLine, 1, false, s);
                    columnCommand(stmtFirstLine.substring(t1.length(), stmtFirstLine.length()), s);
                }
                else if (t1.startsWith("con") && "connect".startsWith(t1)) {
                    stmtFirstLine = processSubVars(stmtFirstLine, 1, false, s);
                    // Connection failures go through handleSQLError, so a WHENEVER SQLERROR EXIT
                    // rule also applies to CONNECT.
                    s.connectDB(Util.tokenTrim(stmtFirstLine));
                    try
                    {
                        checkConnected(s);
                    }
                    catch(SQLException e)
                    {
                        handleSQLError(e, s);
                    }
                }
                else if (t1.equals("del")) {
                    stmtFirstLine = processSubVars(stmtFirstLine, 1, false, s);
                    s.bufferDelete(Util.tokenTrim(stmtFirstLine));
                }

                else if (t1.startsWith("def") && "define".startsWith(t1)) {
                    stmtFirstLine = processSubVars(stmtFirstLine, 1, false, s);
                    defineSubVar(Util.tokenTrim(stmtFirstLine), s);
                }
                else if (t1.startsWith("desc") && "describe".startsWith(t1)) {
                    stmtFirstLine = processSubVars(stmtFirstLine, 1, false, s);
                    s.getDBHandler().describeObject(Util.tokenTrim(stmtFirstLine), s);
                }
                else if (t1.startsWith("disc") && "disconnect".startsWith(t1)) {
                    s.disconnectDB();
                }
                else if (t1.startsWith("ed") && "edit".startsWith(t1)) {
                    stmtFirstLine = processSubVars(stmtFirstLine, 1, false, s);
                	s.editFile(Util.tokenTrim(stmtFirstLine));
                }
                else if (t1.startsWith("exec") && "execute".startsWith(t1)) {
                	stmtFirstLine = processSubVars(stmtFirstLine, 1, false, s);
                    // EXECUTE is matched before EXIT, so "exec" is not read as an abbreviation of
                    // "exit".
                    String plSQL = stmtFirstLine.substring(t1.length(), stmtFirstLine.length());
                    if (!plSQL.trim().endsWith(";")) {
                        plSQL += ";";
                    }
                    // E.g. "exec p(1)" gives "BEGIN \n p(1);\n END;".
                    String newSQL = "BEGIN \n" + plSQL + "\n END;";
                    sql = new StringBuffer(newSQL);
                    edbplusCommand = false;
                    // The code-block flag together with line "/" makes the run step below execute
                    // the wrapped text at once.
                    isCodeBlock = true;
                    if(isComment){
                    	newLine = handleNewCodeBlock(line, queryPart, sql, queryStartIndex, i);
                    	isComment = false;
                    }
                    line = "/";
                }
                else if (t1.startsWith("ex") && "exit".startsWith(t1)) {
                    stmtFirstLine = processSubVars(stmtFirstLine, 1, false, s);
                    // "ex", "exi" and "exit" reach here; "exe" matches neither branch and falls
                    // through to the numeric check.
                    exitCommand(stmtFirstLine.substring(t1.length(), stmtFirstLine.length()), s);
                }
                else if (t1.equals("get")) {
                    stmtFirstLine = processSubVars(stmtFirstLine, 1, false, s);
                    s.bufferGet(Util.tokenTrim(stmtFirstLine));
                }
                else if (t1.equals("?") || t1.equals("help")) {
                    stmtFirstLine = processSubVars(stmtFirstLine, 1, false, s);
                    helpCommand(Util.tokenTrim(stmtFirstLine), s);
                }
                else if (t1.startsWith("ho") && "host".startsWith(t1)) {
                    stmtFirstLine = processSubVars(stmtFirstLine, 1, false, s);
                    HostExec.hostExec(Util.tokenTrim(stmtFirstLine), s);
                }
                else if (t1.startsWith("i") && "input".startsWith(t1)) {
                    stmtFirstLine = processSubVars(stmtFirstLine, 1, false, s);
                    // With text after INPUT, that text goes to the buffer; a bare INPUT falls
                    // through and the following lines are collected in INPUT mode.
                    String value = stmtFirstLine.substring(t1.length(), stmtFirstLine.length());
                    if(value.trim().length() > 0)
                        s.bufferInput(value.substring(1)); // less the space after INPUT
                    else
                        edbplusCommand = false;
                }
                else if (t1.startsWith("l") && "list".startsWith(t1)) {
                    stmtFirstLine = processSubVars(stmtFirstLine, 1, false, s);
                    s.bufferList(Util.tokenTrim(stmtFirstLine));
                }

                else if (t1.startsWith("passw") && "password".startsWith(t1)) {
                    stmtFirstLine = processSubVars(stmtFirstLine, 1, false, s);
                    s.passwordFunction(stmtFirstLine,t1);
                }
                else if (t1.startsWith("pau") && "pause".startsWith(t1)) {
                    stmtFirstLine = processSubVars(stmtFirstLine, 1, false, s);
                    // Backslashes doubled by the escape step above are reduced to one before PAUSE
                    // sees the text.
                    stmtFirstLine = stmtFirstLine.replace("\\\\", "\\");//replace double backslashes with single
                    s.pauseFunction(Util.tokenTrim(stmtFirstLine));
                }
                else if (t1.startsWith("pro") && "prompt".startsWith(t1)) {
                    stmtFirstLine = processSubVars(stmtFirstLine, 1, false, s);
                    s.prompt(stmtFirstLine,t1);
                }
                else if (t1.equals("quit")) {
                    stmtFirstLine = processSubVars(stmtFirstLine, 1, false, s);
                    exitCommand(stmtFirstLine.substring(t1.length(), stmtFirstLine.length()), s);
                }
                else if (t1.startsWith("rem") && "remark".startsWith(t1)) {
                    // REM lines are accepted and ignored; this branch must stay before RUN because
                    // "r" also matches "remark".
                    ;
                }
                else if (t1.startsWith("r") && "run".startsWith(t1)) {
                    // RUN lists the buffer, and line "/" then makes the step below run it.
                    s.bufferList("");
                    line = "/";
                    edbplusCommand = false;
                }
                else if (t1.startsWith("sav") && "save".startsWith(t1)) {
                	stmtFirstLine = processSubVars(stmtFirstLine, 1, false, s);
                	s.bufferSave(Util.tokenTrim(stmtFirstLine));
                }
                else if ( (t1.startsWith("sta") && "start".startsWith(t1)) || t1.startsWith("@")) {
                	stmtFirstLine = processSubVars(stmtFirstLine, 1, false, s);
                	// The arguments after the command word go to startCommand prefixed with "@".
                	startCommand("@"+stmtFirstLine.substring(t1.length(), stmtFirstLine.length()).trim(),
                                 s);

                    // After the script the statement state is reset here and the loop reads on,
                    // skipping the reset at the end of this block.
                    lineFile++;
                    lineStmt = 0;
                    sql = new StringBuffer();

                   if(isInteractive)
                      lineFile = 0;

                    continue;
                }
                else if (t1.equals("set")) {
                	stmtFirstLine = processSubVars(stmtFirstLine, 1, false, s);
                    s.set(stmtFirstLine);
                }
                else if (t1.startsWith("sho") && "show".startsWith(t1)) {
                    stmtFirstLine = processSubVars(stmtFirstLine, 1, false, s);
                    Util.println(s.show(stmtFirstLine), s);
                }
                else if (t1.startsWith("sp") && "spool".startsWith(t1)) {
                	stmtFirstLine = processSubVars(stmtFirstLine, 1, false, s);
                    s.spool(stmtFirstLine,t1);
                }
                else if (t1.startsWith("undef") && "undefine".startsWith(t1)) {
                	stmtFirstLine = processSubVars(stmtFirstLine, 1, false, s);
                	undefineSubVar(Util.tokenTrim(stmtFirstLine), s);
                }
                else if (t1.equals("whenever")) {
                	stmtFirstLine = processSubVars(stmtFirstLine, 1, false, s);
                	setupEvents(Util.tokenTrim(stmtFirstLine), s);
                }
                //handle wrapped command
                else if (t1.startsWith("$__edbwrapped__$")) {
                	//read input now
                	try{
                		// The lines after the wrapped marker are read as they are until a line
                		// equal to the marker, ignoring case; both markers stay in the text that
                		// is run.
                		String tmpStr = "";
                		sql.append("\n");
                		while(!tmpStr.trim().equalsIgnoreCase("$__edbwrapped__$")) {
                			tmpStr = in.readLine();
                			if (tmpStr != null)
                				sql.append(tmpStr + "\n");
                				
                		}
                	}catch(Exception e){
                		//Nothing to do here
                	}
                	//process content now
            		if(sql != null && sql.toString().trim().length() > 0)
            		{
            			// Runs without substitution or terminator checks, on a thread when the
            			// console is an interactive terminal.
            			if(isInteractive && EDBPlus.isTerminal){
            				execJDBCInThread(sql.toString(), s, lineFile, lineStmt);
            			}
            			else{
            				try
            				{
            					execJDBC(new StringBuffer(sql), s, lineFile, lineStmt);
            				}
            				catch(SQLException se)
            				{
            					String msg = se.getMessage();
            					
            					// Drops the 7-character "ERROR: " prefix because the line above
            					// already reports the error.
            					if(msg.startsWith("ERROR: "))
            						msg = msg.substring(7, msg.length());
            					
            					Util.println("ERROR near line "+lineFile+":", s);
            					Util.println(msg, s);
            					handleSQLError(se, s);

            				}
            				catch(InternalException iex)
            				{
            					// Internal errors print their code padded to four digits, e.g. 12
            					// as 0012, and roll back.
            					Util.println("EDB-"+Util.padLeft(""+iex.getErrorCode(),'0',4)+": "+iex.getMessage(), s);
            					s.getDBHandler().implicitRollback();

            				}
            			}
            		}
            		Util.printPrompt(s, isInteractive);
            		
                } else {
                    try
                    {
                    	// A bare number lists that buffer line; any other text becomes SQL.
                    	int lineNum = Integer.parseInt(line.trim());
                    	s.bufferList(lineNum + "");
                    }
                    catch(Exception e)
                    {
                        edbplusCommand = false;
                    }
                }

                // A handled command ends the statement without running anything.
                if(edbplusCommand)
                {
                    lineStmt = 0;
                    sql = new StringBuffer();
                    if(isInteractive)
                        lineFile = 0;
                    continue;
                }
            }

            // A lone "/" outside a block runs the buffer with the terminator added; an empty
            // buffer prints the error and still goes on with just ";".
            if(line.trim().equals("/") && isCodeBlock == false)
            {
                if(s.currentBuffer.trim().length() == 0)
                    Util.println("ERROR: No SQL statements to execute.", s);

                line = s.currentBuffer+";";
                sql  = new StringBuffer();
                sql.append(line);
                // Error line numbers for a buffer run count from its first line.
                lineFile=1;
            }

            // check to see if we should execute the SQL.
            if( ((!line.trim().endsWith(s.sqlTerminator) && !isCompleted) || isCodeBlock) &&
                (!line.trim().equals("/") || !isCodeBlock) &&
                !line.trim().equals(".") ) {

                // Runs when the line ends with the terminator, a terminator was found, or a block
                // ends with "/"; "." always ends the statement. Otherwise a newline is added and
                // reading goes on.
                sql.append("\n");
                continue;
            }

            //---------------------------------------------------------------------------------
            // SQL is being executed here
            //---------------------------------------------------------------------------------

            if(!line.trim().equals(".")) {
                // Trailing whitespace is trimmed; an all-blank statement is not run.
                String execSQL = Util.rTrim(sql.toString(), s);

                
                if(execSQL.length() > 0) {
                    // Saved before substitution, so "/" re-runs the text with its variables and
                    // prompts for them again.
                    if(lineStmt > 0)
                        s.setCurrentBuffer(execSQL);
                    
                    execSQL = subVarLooper(execSQL, s);
                    
                    // Interactive terminals use a worker thread so Ctrl-C can cancel; scripts run
                    // inline and catch errors here.
                    if(isInteractive && EDBPlus.isTerminal) 
                    	execJDBCInThread(execSQL, s, lineFile, lineStmt);

                    else {
                        try {
                            execJDBC(new StringBuffer(execSQL), s, lineFile, lineStmt);
                        } catch(SQLException se) {
                            String msg = se.getMessage();
                            if(msg.startsWith("ERROR: "))
                                    msg = msg.substring(7, msg.length());

                            // Prints the error heading with a line number when the message gives a
                            // position.
                            displayLineNumber(execSQL, msg, s);
                            Util.println(msg, s);
                            handleSQLError(se,s);
                        } catch(InternalException iex) {
                            Util.println("EDB-"+Util.padLeft(""+iex.getErrorCode(),'0',4)+": "+iex.getMessage(), s);
                            s.getDBHandler().implicitRollback();
                        }
                    }
                }
            }

            isCodeBlock = false;
            lineFile = (lineFile + lineStmt) - 1;
            lineStmt = 0;
            sql = new StringBuffer();
            if(isInteractive)
                lineFile = 0;
        }
    }

	// Used when a block keyword arrives while a block comment is still open: both queryPart and
	// sql are reset to the line text from queryStartIndex up to the scan position i.
	private String handleNewCodeBlock(String line, StringBuilder queryPart, StringBuffer sql, int queryStartIndex, int i) {
		queryPart.setLength(0);
		queryPart.append(line.substring(queryStartIndex, i));
		String newLine = queryPart.toString();
		sql.setLength(0);
		sql.append(newLine);
		return newLine;
	}

    // Only a "Position: " that is the last text of the message is used; any other form, or a bad
    // number, prints a plain "ERROR:" heading.
    private void displayLineNumber(String execSQL, String msg, Settings s)
    {
        int index = msg.lastIndexOf("Position: ");
        if (index > -1)
        {
            int newLineIndex = msg.indexOf("\n", index + "Position: ".length());
            if (newLineIndex == -1) {
                String pos = msg.substring(index + "Position: ".length());
                try
                {
                    Util.println("ERROR near line "+getLineForPosition(execSQL, Integer.parseInt(pos)) + ":", s);
                    return;
                }
                catch (NumberFormatException | IndexOutOfBoundsException e)
                {
                    //Not a valid position string, just ignore
                }
            }
        }
        Util.println("ERROR:", s);
    }

    // Turns a 1-based character position into a 1-based line number; empty or null text gives 0.
    private int getLineForPosition(String sql, int position)
    {
        if(sql == null || sql.isEmpty())
        {
            return 0;
        }
        else
        {
            int index = -1;
            int count = 0;

            do {
                count++;
                index++;
                index = sql.indexOf("\n", index);
            } while (index != -1 && index < position);

            return count;
        }
    }

    /*
     * Verify whether SQL execution with this Settings is having a valid connection
     */
    
    private void checkConnected(Settings s) throws SQLException
    {
    	// Throws when the session is flagged as disconnected or its connection reports closed.
    	if(!s.isConnectedDB || s.getDBHandler().getConnection().isClosed())
    		throw new SQLException("Not Connected");
    }
    
    // Applies the WHENEVER SQLERROR rule to an error. CONTINUE may commit or roll back, each only
    // when connected. EXIT commits or rolls back as set, prints usage instead if the rule had a
    // bad exit value, then always disconnects and ends the process.
    public void handleSQLError(SQLException sqle, Settings s)
    {
        // With EXIT SQL.SQLCODE the process exit code becomes the error's vendor code.
        if(sqlErrorEvent.isExitSQLCode()&&null!=sqle)
        {
            sqlErrorEvent.setExitCode(sqle.getErrorCode());
        }
        // Continue 
        if (sqlErrorEvent.getAction() == SQLErrorEvent.ACTION_TYPE.CONTINUE)
        {
            if (sqlErrorEvent.getContinueParameter() == SQLErrorEvent.PARAMETER_TYPES.ROLLBACK)
            {
                try
                {
                	checkConnected(s);
                    s.getDBHandler().rollback(s);
                    Util.println("\nRollback complete.\n", s);
                } 
                catch (SQLException ex)
                {
                    Util.println("\n" + ex.getMessage(), s);
                }
            }
            else if (sqlErrorEvent.getContinueParameter() == SQLErrorEvent.PARAMETER_TYPES.COMMIT)
            {
                try
                {
                	checkConnected(s);
                    s.getDBHandler().commit(s);
                    Util.println("\nCommit complete.\n", s);
                } 
                catch (SQLException ex)
                {
                    Util.println("\n" + ex.getMessage(), s);
                }
            }
            else if (sqlErrorEvent.getContinueParameter() == SQLErrorEvent.PARAMETER_TYPES.NONE)
            {
            	//Do nothing for continue and none
            }
        }
        // Exit
        if (sqlErrorEvent.getAction() == SQLErrorEvent.ACTION_TYPE.EXIT)
        {
            if (sqlErrorEvent.isHasSetupError())
            {
                Util.println("", s);
                printWheneverSqlErrorUsage(s);
            }
            else if (sqlErrorEvent.getExitParameter() == SQLErrorEvent.PARAMETER_TYPES.ROLLBACK)
            {
                try
                {
                	checkConnected(s);
                    s.getDBHandler().rollback(s);
                } 
                catch (SQLException ex)
                {
                    Util.println("\n" + ex.getMessage(), s);
                }
            }
            else if (sqlErrorEvent.getExitParameter() == SQLErrorEvent.PARAMETER_TYPES.COMMIT)
            {
                try
                {
                	checkConnected(s);
                    s.getDBHandler().commit(s);
                } 
                catch (SQLException ex)
                {
                    Util.println("\n" + ex.getMessage(), s);
                }
            }
            // Reached for every EXIT rule, whatever happened to the commit or rollback above.
            s.disconnectDB();
            System.exit(sqlErrorEvent.getExitCode());
        }
    } 

    // Runs a script through a nested inputLooper in non-interactive mode. Leading "@@" resolves a
    // relative name against the running script's directory, and a single "@" uses the name as it
    // is. Arguments become the variables 1, 2 and so on.
    public void startCommand(String inLine, Settings s) {
        String cmdFile = Util.rTrim(inLine.trim(), s);
        boolean useScriptPath=false;
        if(cmdFile.startsWith("@@"))
        {
            cmdFile=cmdFile.substring(2, cmdFile.length());
            useScriptPath=true;
        }
        else if(cmdFile.startsWith("@"))
            cmdFile=cmdFile.substring(1, cmdFile.length());

        // An empty name after the prefix does nothing.
        if(cmdFile == null || cmdFile.trim().length() == 0) return;

        String[] tokens = Util.tokenSplitter(cmdFile,s, true);

        // E.g. "sub a b" gives the file name "sub" and the variables 1 = "a" and 2 = "b".
        cmdFile=tokens[0];

        /*
         * set function arguments from script
         */

        for(int i=1;i<tokens.length;i++) {
            defineSubVar(i+" = \""+tokens[i]+"\"", s);
        }

        // The file name is completed by the settings object before any path is built.
        cmdFile=s.appendFileSuffix(cmdFile);
        String lastPath=scriptPath;
        String path=cmdFile;

        // Only names not starting with "/" are joined to the script directory.
        if(useScriptPath && !cmdFile.startsWith("/"))
            path=scriptPath+cmdFile;

        // If expansion returns null, the unexpanded path is used and also shown in the error
        // message.
        String expandedPath=Util.expandEnvVars(path);
        if(expandedPath!=null)
            path=expandedPath;
        else
            expandedPath=path;

        try
        {

            File f=new File(path);
            BufferedReader in2=new BufferedReader(new FileReader(f));

            path=f.getPath();

            // E.g. "dir/sub.sql" leaves "dir/" as the directory for "@@" calls inside that script.
            int index=path.lastIndexOf(f.getName());

            scriptPath=path.substring(0,index);
            // The nested loop closes the reader when it reaches end of file.
            inputLooper(in2, s, false);
        }
        catch(IOException ie) {
            Util.println("ERROR: Unable to read file \""+expandedPath+"\"", s);
        }
        finally
        {
            // Restored even after a read error, so the caller's "@@" paths still resolve.
            scriptPath=lastPath;
        }
    }

    // Prints every ".txt" file in the help directory, named by an environment variable, whose name
    // starts with the whole upper-cased argument text. For "INDEX" it also prints a grid of topic
    // names.
    private void helpCommand(String inLine, Settings s)
    {
        String helpForHelp = "HELP\n----\n\nType HELP INDEX or \'? INDEX\' for a complete list of topics.\n\nHELP | ? [topic]";

        // A trailing ";" is removed, so "help set;" and "help set" look up the same topic.
        if(inLine.endsWith(";"))
            inLine = inLine.substring(0, inLine.length()-1);

        String sVariable = Util.rTrim(inLine, s);

        String[] tokens = Util.tokenSplitter(sVariable, s);

        if(tokens.length < 1)
        {
            Util.println(helpForHelp, s);
            return;
        }

        // Without the variable, or when the directory cannot be listed, an error is printed and
        // nothing else happens.
        String helpEnvVariable  = System.getenv("EDBPLUS_HELP");

        if(helpEnvVariable == null)
        {
            Util.println("ERROR: Environment variable EDBPLUS_HELP is not defined." , s);
            return;
        }

        File dir = new File(helpEnvVariable);

        String[] dirList = dir.list();
        if(dirList == null)
        {
            Util.println("ERROR: Invalid EDBPLUS_HELP directory." , s);
            return;
        }

        // Sorted so matching files and the index come out in name order.
        Arrays.sort(dirList);

        String helpWildcard = "HELP";

        // The whole argument is used, not the first token, so "help set x" looks for names
        // starting with "SET X".
        helpWildcard = inLine.toUpperCase();

        int  kount              = 0;
        String fileName         = "";

        for(int i=0; i < dirList.length; i++) {
            fileName = dirList[i];
            if(fileName.startsWith(helpWildcard) && fileName.endsWith(".txt")) {
                fileName = helpEnvVariable+"/"+fileName;
                String rLine = null;
                try (BufferedReader in = new BufferedReader(new FileReader(fileName))) {
                    Util.println(" ", s);
                    while((rLine = in.readLine()) != null) {
                        Util.println(rLine, s);
                    }
                    Util.println(" ", s);
                    kount++;
                } catch(IOException e) {
                    // A read failure prints a stack trace and stops further output.
                    e.printStackTrace();
                    return;
                }
            }
        }

        // The index is printed only after an "INDEX" file itself was found and shown.
        if(kount == 0) {
            Util.println("ERROR: No HELP matching this topic was found.", s);
            return;
        }

        kount = 0;
        StringBuffer sb = new StringBuffer(" ");

        // Only a single-word "index" request goes on to the topic grid.
        if(tokens.length != 1 || !helpWildcard.equals("INDEX")) {
            return;
        }

        for(int i=0; i < dirList.length; i++) {
            fileName = dirList[i];
            if(fileName.endsWith(".txt")) {
                fileName = fileName.substring(0, fileName.length()-4);
                // Names longer than 14 characters are left out of the grid.
                if(fileName.length() <= 14) {
                    kount++;
                    // Each name is padded to 15 characters with four per row, e.g. "SET" takes 3
                    // characters plus 12 spaces.
                    sb.append(fileName+Util.padRight("", ' ', 15-fileName.length()));
                    if(kount >= 4) {
                        kount = 0;
                        sb.append("\n");
                    }
                }
            }
        }

        Util.println(sb.toString().trim()+"\n", s);
    }

    // Handles CLEAR with an optional target: BUFFER and SQL both empty the buffer, COLUMNS drops
    // all column settings, and SCREEN clears the terminal.
    private void clearCommand(String inLine, Settings s)
    {
        inLine = Util.rTrim(inLine, s);

        String invalidClearCommand =
               "Invalid CLEAR command, try \n"+
               "   CL[EAR] {BUFF[ER] | SQL | COL[UMNS] | SCR[EEN]}";

        String sVariable = inLine.trim().toLowerCase();

        // No argument means SCREEN.
        if(sVariable.length() == 0)
            sVariable = "screen";

        // The abbreviation rule again: "buff" up to "buffer" matches.
        if("buffer".startsWith(sVariable)  && sVariable.startsWith("buff"))
        {
            s.bufferClear();
            Util.println("buffer cleared", s);
            return;
        }

        if(sVariable.equals("sql"))
        {
            s.bufferClear();
            Util.println("sql cleared", s);
            return;
        }

        if("columns".startsWith(sVariable) && sVariable.startsWith("col"))
        {
            // The column list and its count are reset together, because every column loop counts
            // to the count.
            s.columnVector = new Vector();
            s.columnKount = 0;
            Util.println("columns cleared", s);
            return;
        }

        if("screen".startsWith(sVariable) && sVariable.startsWith("scr"))
        {
            // Windows uses a native call; other systems run the "clear" command through the host
            // shell.
            String osName = java.lang.System.getProperty("os.name");

            if(osName.startsWith("Windows"))
                WinNative.cls();
            else
                HostExec.hostExec("clear",s);

            return;
        }
        Util.println(invalidClearCommand, s);
    }
    // Ends the process in every case after disconnecting. No argument exits with SUCCESS, more
    // than two tokens print usage and exit with WARNING. The first token is a keyword or number,
    // and an optional second chooses COMMIT or ROLLBACK.
    private void exitCommand(String commandStr, Settings s) {
        String invalidExitCommand =
               "Invalid EXIT/QUIT command, try \n"+
               "   EXIT | QUIT [SUCCESS | FAILURE | WARNING | value | sub_variable] \n"+
               "               [COMMIT | ROLLBACK]";

        int returnCode = 0;
        String sVariable = Util.rTrim(commandStr, s);
        // Bare EXIT disconnects without the explicit commit done further down.
        if(sVariable.length() == 0) {
            s.disconnectDB();
            System.exit(s.SUCCESS);
        }

        String[] tokens  = Util.tokenSplitter(sVariable.toLowerCase(),s);


        if(tokens.length == 0 || tokens.length > 2) {
            Util.println(invalidExitCommand, s);
            s.disconnectDB();
            System.exit(s.WARNING);
        }

        boolean isCommit = true;
        if(tokens.length == 2) {
            // An unknown second word prints usage but still commits, since only "rollback" clears
            // the commit flag.
            if(!tokens[1].equals("commit") && !tokens[1].equals("rollback"))
                Util.println(invalidExitCommand, s);
            if(tokens[1].equals("rollback"))
                isCommit = false;
        }

        if(tokens[0].equals("success"))
            returnCode = s.SUCCESS;
        else if(tokens[0].equals("failure"))
            returnCode = s.FAILURE;
        else if(tokens[0].equals("warning"))
            returnCode = s.WARNING;
        else {
            // A non-numeric first word, such as a variable name, prints usage and exits with
            // FAILURE.
            try {
                returnCode = Integer.parseInt(tokens[0]);
            }
            catch(Exception e) {
                returnCode = s.FAILURE;
                Util.println(invalidExitCommand, s);
            }
        }

        if(isCommit)
        	s.getDBHandler().silentCommit();
        else
            s.getDBHandler().silentRollback();
        s.disconnectDB();
        System.exit(returnCode);
    }

    // Handles COLUMN: no argument lists all settings, a single name shows one, and otherwise the
    // options build a new Column merged into the stored list. Options are read left to right; the
    // first bad one prints an error and nothing is stored.
    private void columnCommand(String inLine, Settings s)
    {
        String sVariable = Util.rTrim(inLine, s);

        if(sVariable.length() == 0) {
            showAllColumns(s);
            return;
        }

        String[] tokens  = Util.tokenSplitter(sVariable,s);

        // Names are upper-cased everywhere, matching the upper-cased names read from result
        // metadata.
        if(tokens.length == 1)
        {
            showColumn(tokens[0].toUpperCase(), s);
            return;
        }

        Column c = new Column();
        c.colName = tokens[0].toUpperCase();

        for(int i=1; i < tokens.length; i++)
        {
            String token = tokens[i];
            String upperToken = tokens[i].toUpperCase();

            // check for CLE[AR]
            if("CLEAR".startsWith(upperToken) && upperToken.startsWith("CLE"))
            {
                // CLEAR removes the stored column at once and ignores any later options.
                clearColumn(c.colName, s);
                return;
            }
            else if(upperToken.equals("ON") || upperToken.equals("OFF"))
                c.onOff = upperToken;

            else if("HEADING".startsWith(upperToken) && upperToken.startsWith("HEA"))
            {
                // HEADING needs a following token, which is taken as the label.
                if(i >= tokens.length-1)
                {
                    Util.println("ERROR: Heading text is missing.", s);
                    return;
                }
                    i++;
                    c.colLabel = tokens[i];
                    c.isHeading = true;
                    // The heading separator is recorded only when the label contains it.
                    if(c.colLabel.contains(s.headSep)){
                    	c.headSep = s.headSep;
                    }
            }
            else if("WRAPPED".startsWith(upperToken) && upperToken.startsWith("WRA"))
                c.wrapper = "WRAPPED";

            else if("TRUNCATED".startsWith(upperToken) && upperToken.startsWith("TRU"))
                c.wrapper = "TRUNCATED";

            else if("FORMAT".startsWith(upperToken) && upperToken.startsWith("FOR"))
            {
                if(i >= tokens.length-1)
                {
                    Util.println("ERROR: format string is missing.", s);
                    return;
                }
                    i++;
                    c.formatString = tokens[i];

                    // An illegal format stops the command, so no other option on the same line is
                    // stored.
                    if(!processFormatString(c))
                    {
                        Util.println("ERROR: Format string \""+c.formatString+"\" is illegal.", s);
                        return;
                    }
            }
            else if("NEW_VALUE".startsWith(upperToken) && upperToken.startsWith("NEW_V"))
            {
                if(i >= tokens.length-1)
                {
                    Util.println("ERROR: NEW_VALUE string is missing.", s);
                    return;
                }
                    i++;
                    c.newValueVariable = tokens[i];
            }
            else
            {
                Util.println("ERROR: COLUMN option \""+token+"\" is unknown.", s);
                return;
            }
        }

        // Reached only when every option was valid.
        putColumn(c,s);

    }


    // Checks a COLUMN format and sets the column width from it. "A" followed by a number gives
    // that width, e.g. "a20" gives 20, and "a" alone fails. A numeric format may only use 0, 9, $,
    // comma and period.
    private boolean processFormatString(Column c)
    {
        if(c.formatString.startsWith("a") || c.formatString.startsWith("A"))
        {
            String sFormatWidth = c.formatString.substring(1);

            try
            {
                c.colSize = Integer.parseInt(sFormatWidth.trim());
                return true;
            }
            catch(Exception e)
            {
                return false;
            }
        }

        // Any other character, including spaces or letters, makes the numeric format illegal.
        char numericFormatChars[] = {'0','9','$',',','.'};
        StringBuffer sb         = new StringBuffer(c.formatString.trim());
        StringBuffer sbFormat   = new StringBuffer("");
        char myChar             = '\0';
        boolean formatChar      = false;

        for (int i = 0; i < sb.length(); i++)
        {
            myChar = sb.charAt(i);

            formatChar = false;
            for(int x=0; x < numericFormatChars.length; x++)
            {
                if(myChar == numericFormatChars[x])
                {
                    // The translated text is used only for its length; the stored format keeps its
                    // 9s, which printResultSet converts when formatting.
                    if(myChar == '9')
                        sbFormat.append('#');
                    else
                        sbFormat.append(myChar);

                    formatChar = true;
                    break;
                }
            }

            if(!formatChar)
                return false;
        }

        try
        {
            // Width is format length plus one, e.g. "999.99" gives 7.
            c.colSize = sbFormat.toString().trim().length()+1;
            return true;
        }
        catch(Exception e)
        {
            return false;
        }

    }

    // Prints each stored column setting with a blank line between entries, or an error when none
    // exist.
    private void showAllColumns(Settings s)
    {
        if(s.columnKount == 0) {
            Util.println("ERROR: No COLUMNs are defined.", s);
            return;
        }
        Column c = null;
        ListIterator iter = s.columnVector.listIterator();
        for(int i = 1; i <= s.columnKount; i++) {
            c = (Column)iter.next();
            Util.println(c.toString(), s);
            if(i < s.columnKount)
                Util.println(" ", s);
        }
    }

    // Exact match on the upper-cased name; the first match is printed.
    private void showColumn(String inColName, Settings s)
    {
        Column c = null;
        ListIterator iter = s.columnVector.listIterator();
        for(int i = 1; i <= s.columnKount; i++) {
            c = (Column)iter.next();
            if(c.colName.equals(inColName))
            {
                    Util.println(c.toString(), s);
                    return;
            }
        }
        Util.println("ERROR: COLUMN \""+inColName+"\" does not exist.", s);
    }

    // Removes the first column with the name and keeps the count in step with the list.
    private void clearColumn(String inColName, Settings s)
    {
        Column c = null;
        ListIterator iter = s.columnVector.listIterator();

        for(int i = 1; i <= s.columnKount; i++) {
            c = (Column)iter.next();
            if(c.colName.equals(inColName)) {
                iter.remove();
                s.columnKount--;
                return;
            }
        }

        Util.println("ERROR: COLUMN \""+inColName+"\" is not defined." , s);
    }

    // Merges a parsed COLUMN command into the stored list. For an existing name only the options
    // given are copied, so "COLUMN x ON" keeps its earlier format. A new column defaults to ON and
    // WRAPPED.
    private void putColumn(Column inCol, Settings s) {
        Column c = null;
        ListIterator iter = s.columnVector.listIterator();
        for(int i = 1; i <= s.columnKount; i++) {
            c = (Column)iter.next();
            if(c.colName.equals(inCol.colName)) {
                // Empty strings and a false heading flag mean "not given".
                if(inCol.onOff.length() > 0)
                    c.onOff = inCol.onOff;
                if(inCol.formatString.length() > 0) {
                    c.formatString = inCol.formatString;
                    c.colSize = inCol.colSize;
                }
                if(inCol.isHeading) {
                    c.isHeading = inCol.isHeading;
                    c.colLabel = inCol.colLabel;
                    c.headSep=inCol.headSep;
                }
                if(inCol.wrapper.length() > 0)
                    c.wrapper = inCol.wrapper;
                if(inCol.newValueVariable.length() > 0)
                    c.newValueVariable = inCol.newValueVariable;

                return;
            }
        }

        if(inCol.onOff.length() == 0)
            inCol.onOff = "ON";

               if(inCol.wrapper.length() == 0)
            inCol.wrapper = "WRAPPED";

        // After the loop the iterator sits after the last counted entry, so the new column is
        // appended there.
        iter.add(inCol);
        s.columnKount++;
    }

    // Copies a fetched NEW_VALUE into the stored column of the same name if it is ON, so later
    // "&variable" lookups in isNewValueVar find it.
    private void updateColumnNewValueProperty(Column inCol, Settings s) {
        Column c = null;
        ListIterator iter = s.columnVector.listIterator();
        for(int i = 1; i <= s.columnKount; i++) {
            c = (Column)iter.next();
            if(c.colName.equals(inCol.colName) && c.onOff.equals("ON")) {
                c.newValueVariableValue = inCol.newValueVariableValue;
                s.columnVector.set(i-1, c);
                return;
            }
        }
    }

    // Copies stored COLUMN settings onto a result column of the same name; settings marked OFF are
    // ignored.
    private void getColumnOverrides(Column inCol, Settings s) {
        Column c = null;
        ListIterator iter = s.columnVector.listIterator();
        for(int i = 1; i <= s.columnKount; i++) {
            c = (Column)iter.next();
            if(c.colName.equals(inCol.colName) && c.onOff.equals("ON")) {
                if(c.formatString.length() > 0) {
                    inCol.colSize = c.colSize;
                    inCol.formatString = c.formatString;
                    // A user format stops the column from being sized by calculation.
                    inCol.calculatedColumn = false;
                }
                if(c.wrapper.length() > 0)
                    inCol.wrapper = c.wrapper;
                if(c.isHeading) {
                    inCol.isHeading = c.isHeading;
                    inCol.colLabel = c.colLabel;
                    inCol.headSep = c.headSep;
                    inCol.headRows = c.headRows;
                }
                if(c.newValueVariable.length() > 0)
                    inCol.newValueVariable = c.newValueVariable;

                return;
            }
        }
    }


    // Removes every defined variable whose name equals any of the upper-cased tokens; unknown
    // names are ignored silently.
    private void undefineSubVar(String inLine, Settings s)
    {
        String sVariable = Util.rTrim(inLine, s).toUpperCase();

        if(sVariable.length() == 0) {
            Util.println("ERROR: Invalid syntax, try:\nUNDEF[INE] variable_name [ variable_name...]",s);
            return;
        }

        int i            = 0;
        int z            = 0;
        SubVar v         = null;

        String[] tokens = Util.tokenSplitter(sVariable,s);

        ListIterator iter = s.variableVector.listIterator();
        // Walks the whole list with hasNext, so duplicate names are all removed.
        while(iter.hasNext()) {
            v = (SubVar)iter.next();

            for(z=0; z < tokens.length; z++)
            {
                if(v.varName.equals(tokens[z]))
                {
                    iter.remove();
                    s.variableKount--;
                    break;
                }
            }
        }
    }
    
    private void printWheneverSqlErrorUsage(Settings s) 
    {
        Util.println("Usage: WHENEVER SQLERROR\n"
                         + "     { CONTINUE  [ COMMIT | ROLLBACK | NONE ]\n"
                         + "     | EXIT  [ SUCCESS | FAILURE | WARNING | n | <sub_variable> ]\n"
                         + "\t     [ COMMIT | ROLLBACK ] }", s); 
    }
    private void printWheneverUsage(Settings s) 
    {
        printWheneverSqlErrorUsage(s); 
    }

    // Parses WHENEVER SQLERROR {CONTINUE [COMMIT|ROLLBACK|NONE] | EXIT [code] [COMMIT|ROLLBACK]}
    // into a new event. Any parse exception, including an unknown enum word, prints usage and
    // keeps the old rule.
    private void setupEvents(String inLine, Settings s) 
    {
        String sVariable = Util.rTrim(inLine, s);
        String[] tokens = Util.tokenSplitter(sVariable, s);
        if (tokens.length < 1)
        {
            printWheneverUsage(s);
            return;
        }
        
        SQLErrorEvent evnt = new SQLErrorEvent();
        if (tokens[0].equalsIgnoreCase("sqlerror"))
        {
            try
            {
                if (tokens.length < 2)
                {
                    throw new IllegalArgumentException("Invalid use of command WHENEVER SQLERROR");
                }
                // valueOf throws for words that are not ACTION_TYPE names, which sends the command
                // to usage.
                evnt.setAction(SQLErrorEvent.ACTION_TYPE.valueOf(tokens[1].toUpperCase()));
                if (evnt.getAction() == SQLErrorEvent.ACTION_TYPE.CONTINUE)
                {
                    if (tokens.length > 2)
                    {
                        evnt.setContinueParameter(SQLErrorEvent.PARAMETER_TYPES.valueOf(tokens[2].toUpperCase()));
                    }
                }
                else if (evnt.getAction() == SQLErrorEvent.ACTION_TYPE.EXIT)
                {
                    if (tokens.length > 2)
                    {
                        int exitCode = 0;
                        if (tokens[2].equalsIgnoreCase("success"))
                        {
                            exitCode = s.SUCCESS;
                        }
                        else if (tokens[2].equalsIgnoreCase("failure"))
                        {
                            exitCode = s.FAILURE;
                        }
                        else if (tokens[2].equalsIgnoreCase("warning"))
                        {
                            exitCode = s.WARNING;
                        }
                        else if (tokens[2].equalsIgnoreCase("SQL.SQLCODE"))
                        {
                            // The exit code -1 only stands until an error arrives; handleSQLError
                            // then replaces it with that error's code.
                            evnt.setExitSQLCode(true);
                            // E.g. "exit failure rollback" sets the code to FAILURE here, and the
                            // fourth token then sets ROLLBACK.
                            exitCode = -1;
                        }
                        else if (tokens[2].equalsIgnoreCase("commit"))
                        {
                            exitCode = s.SUCCESS;
                            evnt.setExitParameter(SQLErrorEvent.PARAMETER_TYPES.COMMIT);
                        }
                        else if (tokens[2].equalsIgnoreCase("rollback"))
                        {
                            exitCode = s.FAILURE;
                            evnt.setExitParameter(SQLErrorEvent.PARAMETER_TYPES.ROLLBACK);
                        }
                        else if (tokens[2].equalsIgnoreCase("none"))
                        {
                            exitCode = s.SUCCESS;
                            evnt.setExitParameter(SQLErrorEvent.PARAMETER_TYPES.NONE);
                        }
                        else
                        {
                            // A value that is neither keyword nor number is stored as a setup
                            // error; on the next SQL error, handleSQLError prints usage and exits
                            // with code 0.
                            try
                            {
                                exitCode = Integer.parseInt(tokens[2]);
                            }
                            catch(Exception exp)
                            {
                                //Must be a substitution variable or invalid name or keyword
                            	evnt.setHasSetupError(true);
                            }
                        }
                        evnt.setExitCode(exitCode);
                    }
                    if (tokens.length > 3)
                    {
                        // "default" is rejected explicitly before valueOf is tried on the fourth
                        // token.
                        if (tokens[3].equalsIgnoreCase("default"))
                        {
                            throw new IllegalArgumentException("Unknown continue option default");
                        }
                        evnt.setExitParameter(SQLErrorEvent.PARAMETER_TYPES.valueOf(tokens[3].toUpperCase()));
                    }
                }
                // The new rule replaces the old one only after every token parsed.
                sqlErrorEvent = evnt;

            }
            catch (Exception exp)
            {
                printWheneverSqlErrorUsage(s);
            }            
            return;
        }
        printWheneverUsage(s);
    }
    
    // Handles DEFINE: no argument lists all variables, one token shows one, and exactly "name =
    // value" stores the value. Anything else prints the syntax help.
    private void defineSubVar(String inLine, Settings s)
    {

        String sVariable = Util.rTrim(inLine, s);

        if(sVariable.length() == 0) {
            showAllSubVars(s);
            return;
        }

        // The extra flag is also passed by startCommand and by the ACCEPT path, which wrap values
        // in double quotes.
        String[] tokens = Util.tokenSplitter(sVariable,s,true);
        if(tokens.length == 1) {
            showSubVar(tokens[0], s);
            return;
        }

        if(tokens.length == 3 && tokens[1].equals("=")) {
            String varName = tokens[0].toUpperCase().trim();
            String varValue = tokens[2];
            putSubVar(varName, varValue, s);
            return;
        }

        Util.println("Invalid DEFINE command, try \n"+
                "   DEF[INE] [variable_name [= text]]" , s);
    }

    // Prints every variable as DEFINE NAME = "value", or a notice when there are none.
    private void showAllSubVars(Settings s)
    {
        if(s.variableKount == 0) {
            Util.println("\nNo user substitution variables are defined.\n", s);
            return;
        }

        SubVar v         = null;

        ListIterator iter = s.variableVector.listIterator();
        // Loops up to variableKount, which must stay equal to the list size.
        for(int i = 1; i <= s.variableKount; i++) {
            v = (SubVar)iter.next();
            Util.println("DEFINE "+v.varName+" = \""+v.varValue+ "\"", s);
        }
    }

    // Looks up the upper-cased name and prints it, or an error quoting the name as typed.
    private void showSubVar(String inVariableName, Settings s) 
    {
        String sVariableName = inVariableName.toUpperCase().trim();
        SubVar v         = null;

        ListIterator iter = s.variableVector.listIterator();
        for(int i = 1; i <= s.variableKount; i++) {
            v = (SubVar)iter.next();
            if(v.varName.equals(sVariableName)) {
                Util.println("DEFINE "+sVariableName+" = \""+v.varValue+ "\"", s);
                return;
            }
        }

        Util.println("ERROR: DEFINE variable \""+inVariableName+"\" is undefined.", s);
    }

    // Replaces the value of an existing upper-cased name or appends a new variable and counts it.
    // The only caller, defineSubVar, passes an already upper-cased name.
    private void putSubVar(String inVarName, String inVarValue, Settings s)
    {
        String sVarName = inVarName.toUpperCase().trim();
        SubVar v = null;

        ListIterator iter = s.variableVector.listIterator();
        for(int i = 1; i <= s.variableKount; i++) {
            v = (SubVar)iter.next();
            if(v.varName.equals(sVarName)) {
                v.varValue = inVarValue;
                return;
            }
        }

        SubVar myVar = new SubVar();
        myVar.varName = inVarName;
        myVar.varValue = inVarValue;
        s.variableVector.add(myVar);
        s.variableKount++;
    }

    //--------------------------------------------------------------------------
    // Substitution variables begin with the define character
    // and are terminated by any character other than a letter, digit or "_".
    //--------------------------------------------------------------------------
    private String subVarLooper(String inLine, Settings s)
    {
        // Expands variables one line at a time, so VERIFY output numbers each line, e.g. "old 2:"
        // for the second line. Each line is trimmed, then the lines are joined with "\n". DEFINE
        // OFF returns the text unchanged.
        if(s.define.equals("OFF"))
            return inLine;

        StringBuffer sb  = new StringBuffer("");
        String str       = null;
        int kount        = 0;

        try {
            BufferedReader reader = new BufferedReader(new StringReader(inLine));
            // The reader works on a string, so the IOException branch returns the text unchanged.
            while((str = reader.readLine()) != null) {
                kount++;
                str = processSubVars(str, kount, true, s);
                if(kount == 1)
                {
                    sb.append(str);
                }
                else
                {
                    sb.append("\n"+str);
                }
            }
            reader.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return inLine;
        }

        return sb.toString();
    }

    // Returns -1 once the start is past the end, which ends the scan in processSubVars.
    private int nextSubvarIndex(String text, char defineChar, int start)
    {
        if(start >= text.length())
        {
            return -1;
        }
        return text.indexOf(""+defineChar, start);
    }
    
    // Counts the name characters from start until a character that ends a name or the end of the
    // text; 0 means no name follows.
    private int getSubVarLength(String text, int start)
    {
        int length = 0;
        while (start + length < text.length() && 
               !isEndSubVar(text.charAt(start + length))) 
        {
            length++;
        }
        return length;
    }
    
    // Replaces each define character and the name after it. Lookup order: defined variables, then
    // non-empty NEW_VALUE columns, else the user is asked. A doubled define character also stores
    // the typed value. Case conversion and trimming apply to the result, and VERIFY prints old and
    // new lines for SQL calls.
    private String processSubVars(String inLine, Integer lineNumber, Boolean isSQL, Settings s)
    {
        if(s.define.equals("OFF"))
            return inLine;
        
        // A line without the define text is returned as it is, so it skips case conversion and
        // trimming.
        if(!inLine.contains(s.define))
        {
        	return inLine;
        }
            
        // Only the first character of the define setting is searched for.
        char cDefine = s.define.charAt(0);

        StringBuffer line = new StringBuffer(inLine);

        boolean varSubstituted = false;
        boolean newValueVar = false;
        int subIndex = -1;

        // Each search starts one past subIndex, which moves past every replacement so substituted
        // text is never scanned again.
        while((subIndex=nextSubvarIndex(line.toString(), cDefine, subIndex+1))>=0)
        {

            //get variable name
            int localIndex = subIndex + 1; // index inside line
            // A doubled define character is skipped; its name is read after the second character.
            boolean isDoubleAmpersend = line.length()>localIndex && line.charAt(localIndex) == cDefine;
            
            if(isDoubleAmpersend) 
            	localIndex++; // if was ampersend, skip it
            
            int length = getSubVarLength(line.toString(), localIndex);
            
            String varName = null;
            String substitutionString;
            
            // A define character with no name after it is left in place.
            if(length>0) //there is a variable
            {
                varName = line.substring(localIndex, localIndex+length);
                if (isSubVar(varName, s)) // make sure exist
                {
                    // The replaced range covers the define character, a doubled one too, and the
                    // name.
                    line = line.replace(subIndex, localIndex+length, variableSubstitutionValue);
                    varSubstituted = true;
                    // E.g. "&x" at index 5 with value "abc": the text becomes "abc" at 5 to 7,
                    // subIndex becomes 7 and the next search starts at 8.
                    subIndex += variableSubstitutionValue.length()-1;
                }
                else if (isNewValueVar(varName, s))
                {
                    // A NEW_VALUE column only counts once it has a non-empty fetched value.
                    line = line.replace(subIndex, localIndex+length, newVariableValue);
                    newValueVar = true;
                    subIndex += newVariableValue.length()-1;
                }
                else 
                {
                    // An unknown name is asked for each time it occurs, unless the doubled form
                    // stored it.
                    substitutionString = s.accept(varName);
                    line = line.replace(subIndex, localIndex+length, substitutionString);
                    varSubstituted = true;
                    
                    // Only the doubled form keeps the typed value for later lines.
                    if(isDoubleAmpersend){ // add substitution variable if it was double ampersend
                        defineSubVar(varName + " = \""+substitutionString+"\"" ,s);
                    }

                    subIndex += substitutionString.length()-1;
                }
            }
                //process concat
            if(subIndex+1 < line.length() && line.charAt(subIndex+1) == s.concat)
            {
                   // A concat character right after a name is removed, e.g. "&x.txt" with x =
                   // "abc" and "." as concat gives "abctxt".
                   line.replace(subIndex+1, subIndex+2, "");
            }
        }

        //convert case of the expanded line
        
        String newLine = line.toString();
        line = null;
        
        // Case conversion applies to the whole expanded line, string literals included.
        if(s.sqlCase.equals("UPPER"))
            newLine = newLine.toUpperCase();
        else if(s.sqlCase.equals("LOWER"))
            newLine = newLine.toLowerCase();

        //show verify
        if ( s.verify.equals("ON") && isSQL && (varSubstituted || newValueVar))
        {
            // Printed only for SQL, only when something was replaced and VERIFY is ON.
            Util.println(" ", s);
            Util.println("old "+lineNumber+": "+inLine, s);
            Util.println("new "+lineNumber+": "+newLine.trim(), s);
        }
        // Trimmed also when nothing was replaced, once the define character was found.
        return newLine.trim();
    }

    /**
     * Checks to see whether inVarName is in the symbol table
     *
     * @param   inVarName    name of the substitution variable.
     * @return  true if inVarName is in the symbol table.
     */
    private boolean isSubVar(String inVarName, Settings s)
    {
        // On a match the value is left in variableSubstitutionValue for the caller to read next.
        String varName  = inVarName.toUpperCase().trim();
        SubVar v        = null;

        ListIterator iter = s.variableVector.listIterator();
        for(int i = 1; i <= s.variableKount; i++) {
            v = (SubVar)iter.next();
            if(v.varName.equals(varName)){
                variableSubstitutionValue = v.varValue;
                return true;
            }
        }

        return false;
    }

    // Matches the NEW_VALUE name exactly, case included, and leaves the value in newVariableValue;
    // an empty value returns false so the caller asks instead.
    private boolean isNewValueVar(String inVarName, Settings s)
    {
        Column col      = null;

        ListIterator iter = s.columnVector.listIterator();
        for(int i = 1; i <= s.columnKount; i++) {
            col = (Column)iter.next();
            if(col.newValueVariable.equals(inVarName)){
                newVariableValue = col.newValueVariableValue.toString();
                return !"".equals(newVariableValue);
            }
        }

        return false;
    } 

    /**
     * Checks to see whether a character is delimiter (terminator) of a 
     * substitute variable
     *
     * @param   myChar	a character that may be the terminator of a substitute 
     *                  variable
     * @return  true if the char is terminator of a substitute variable.
     */
    private boolean isEndSubVar(char myChar) 
    {
        // Only ASCII digits, letters and '_' continue a name; any other character, letters outside
        // ASCII included, ends it.
        int asciiNumber = myChar;
        if(asciiNumber >= 48 && asciiNumber <= 57)
            return false; // 0-9
        if (asciiNumber >= 65 && asciiNumber <= 90)
            return false; // A-Z
        if (asciiNumber >= 97 && asciiNumber <= 122)
            return false; // a-z
        if (asciiNumber == 95) // _
            return false;
            return true;
    }
    
    
    // Decides whether a statement is a block that ends only with a lone "/" line. True for a first
    // word "begin" or "declare", for "create" with "type" or "rule" as word 2 or 4 (as in "create
    // or replace type"), or for "create" followed later by "package", "procedure", "function" or
    // "trigger".
    boolean containsBlockToken(String tokens[])
    {
        if(tokens.length == 0) return false;

        if(tokens[0].equals("begin") || tokens[0].equals("declare"))
            return true;
        else if(tokens[0].equals("create"))
        {
            // && binds tighter than ||, so each half checks its own length before indexing.
            if (tokens.length >= 2 && tokens[1].equals("type") || 
                tokens.length >= 4 && tokens[3].equals("type"))
            {
                return true;
            } 
            if (tokens.length >= 2 && tokens[1].equals("rule") ||
                tokens.length >= 4 && tokens[3].equals("rule"))
            {
                return true;
            }
           // iterate on each token
           for(int i=1; i < tokens.length; i++)
           {
               if(tokens[i].equals("package") ||
                   tokens[i].equals("procedure") ||
                   tokens[i].equals("function") ||
                   tokens[i].equals("trigger"))
               {
                   return true;
               }        
           }
        }
        return false;
    }

    //--------------------------------------------------------------------------
    // The main SQL execute routines are the following.
    //--------------------------------------------------------------------------
    void execJDBCInThread(String execSQL, Settings s, int lineFile, int lineStmt)
    {
        // Create an instance of the JDBCThread class and
        // start the thread so that it can pass the SQL to
        // the database.
        
        Thread mainThread = Thread.currentThread();
        // The monitor reads the shared console and turns Ctrl-C into a cancel while the worker
        // runs the statement.
        monitorThread = new InputStreamMonitor(EDBPlus.in,s,true);
        jdbcWorkerThread = new JDBCWorkerThread(new StringBuffer(execSQL), s, lineFile, lineStmt, mainThread, monitorThread);
        
        jdbcWorkerThread.start();
        monitorThread.start();
        try
        {
            // Only the worker is joined; the monitor keeps running until waitForInputStreamMonitor
            // joins it before the next read.
            jdbcWorkerThread.join();
        } catch (InterruptedException ie)
        {
            Util.print("ERROR: "+ie.getMessage(), s);
        }
        jdbcWorkerThread = null;
        
    }
    
    // Runs one statement and prints its results. Not being connected prints a notice and returns
    // without an exception. The statement is split into lower-case tokens for block and SELECT
    // checks, and case conversion applies to the text sent.
    void execJDBC(StringBuffer sql, Settings s, int lineFile, int lineStmt)
             throws SQLException, InternalException
    {
        // An empty statement after trimming does nothing.
        if(s.isConnectedDB == false) {
            Util.println("Not connected", s);
            return;
        }

        String execSQL = Util.rTrim(sql.toString(), s);
        if(execSQL.length() == 0) 
        {
            return;
        }

        // These tokens go to the database handler and the printers; the command-complete handling
        // also reads them.
        String[] tokenSQL = Util.tokenSplitter(Util.lTrim(Util.rTrim(execSQL, s)).toLowerCase().trim(), s);
        boolean isCodeBlock = containsBlockToken(tokenSQL);

        long startTimeMS = new Date().getTime();

        String finalSql = execSQL;

        if(s.sqlCase.equals("UPPER"))
            finalSql = execSQL.toUpperCase();
        else if(s.sqlCase.equals("LOWER"))
            finalSql = execSQL.toLowerCase();

        //----------------------------------------------------------------------
        
        try
        {
            // Server warnings and notices are printed in the finally block, on success and on
            // failure alike, when SERVEROUTPUT is ON.
            s.getDBHandler().execute(tokenSQL, isCodeBlock, finalSql);
        }
        catch(SQLException exp)
        {
            String message = exp.getMessage();
            // The index must be above 0, so the command name before the phrase is not empty. E.g.
            // "ERROR: VACUUM cannot run inside a transaction block" adds a hint naming "VACUUM".
            int transIndex = message.indexOf("cannot run inside a transaction block");
            if(transIndex > 0)
            {
                String cmdname = message.substring(0, transIndex);
                if(cmdname.startsWith("ERROR:"))
                {
                    cmdname = cmdname.substring(6);
                }
                cmdname = cmdname.trim();
                message += System.getProperty("line.separator")+"Execute {set autocommit ON | IMMEDIATE} before "+cmdname;
                throw new SQLException(message);
            }
            else
            {
                throw exp;
            }
        }
        finally
        {
            if (s.serverOutput.equals("ON"))
            {
                s.getDBHandler().printWarnings(s);
                s.getDBHandler().printNotifications(s);                
            }
        }
        //----------------------------------------------------------------------
        
        rs = s.getDBHandler().getStatement().getResultSet();
        // Decides whether the row count or the "no rows selected" line is printed.
        boolean isSelect = s.getDBHandler().isSelect(tokenSQL);
        printResultSet(rs, isSelect, s, tokenSQL) ;

        // The +1 makes a statement finishing within one millisecond report 1 ms instead of 0.
        long runTimeMS = (new Date().getTime()+1) - startTimeMS;
        s.getDBHandler().handleCommandComplete(tokenSQL, s);
        if(s.timing.equals("ON"))
        {
            Util.println("Elapsed: "+runTimeMS+" ms", s);
        }
    }
    
    // Prints all rows of a result set page by page. The first rs.next() consumes row 1, so the
    // do-while handles it first. Row 1 also sets the column sizes and triggers the headers. Cursor
    // values are collected and printed afterwards by recursion, then the row count feedback.
    private void printResultSet(ResultSet rs, boolean isSelect, Settings s, String[] tokenSQL)
            throws SQLException, InternalException
    {
        if (rs != null && rs.next())
        {
            int dbRows = 0; 

            initializeColumnsVector(rs, s, tokenSQL);
            int origPageSize = s.pageSize;
            int outRowCount = 0;
            int headerRows = 0;
            // Insertion order keeps the cursors printed in column order.
            LinkedHashMap<String, ResultSet> cursors = new LinkedHashMap<>();
            do {
                dbRows++;

                ListIterator iter = cv.listIterator();
                // The Column objects are reused for every row; only their text changes.
                Column[] columns = new Column[columnKount];

                for (int i = 1; i <= columnKount; i++) {
                    try {
                        Column cf = (Column) iter.next();
                        columns[i - 1] = cf;
                        Object val = null;
                        try {
                            // If getObject fails, the string value is used.
                            val = rs.getObject(i);
                        } catch (Exception exp) {
                            val = rs.getString(i);
                        }
                        // A cursor column shows its label in the row; its result set is kept for
                        // printing after this one ends.
                        if (val instanceof ResultSet) {
                            ResultSet tmpRs = (ResultSet) val;
                            val = cursorNamePrefix + i;
                            cursors.put((String)val, tmpRs);
                        }
                        String colValue = "";
                        if (val != null) {
                            // if the value is of BigDecimal or double or float then remove trailing zeros
                            if (val instanceof Timestamp || val instanceof byte[] || val instanceof SQLXML) {
                                // These types are shown as the driver's string form, not via
                                // toString.
                                colValue = rs.getString(i);
                            } else {
                                colValue = val.toString();
                                if (val instanceof BigDecimal || val instanceof Double || val instanceof Float) {
                                    // Trailing zeros after a decimal point are removed. Example:
                                    // "12.500" gives "12.5", and "3.000" gives "3". An exponent form keeps its digits.
                                    colValue = colValue.contains(".") && !colValue.contains("E") ? colValue.replaceAll("0*$", "").replaceAll("\\.$", "") : colValue;
                                }
                            }
                        }

                        // Sizes and COLUMN settings are applied once, from the first row's value
                        // lengths.
                        if (dbRows == 1) {
                            adjustColumnValues(columns[i-1], colValue.length(), s, tokenSQL);
                        }
                        //update new value
                        if (cf.newValueVariable.length() > 0 && !colValue.isEmpty()) {
                            // Full-text search values have their single quotes removed before
                            // being stored as NEW_VALUE.
                            if ("tsvector".equalsIgnoreCase(cf.colTypeName) || "tsquery".equalsIgnoreCase(cf.colTypeName)) {
                                // remove single quotes
                                cf.newValueVariableValue = colValue.replaceAll("'", "");
                            } else {
                                cf.newValueVariableValue = colValue;
                            }
                            updateColumnNewValueProperty(cf, s);
                        }
                        // if the value is null then use the value of SET NULL
                        if (rs.wasNull()) {
                            // Null values are shown as the SET NULL text; wasNull refers to the
                            // last value read for this column.
                            colValue = s.nul;
                        }

                        // Signed (numeric) columns are right-aligned to the column width, after
                        // any format is applied.
                        if (cf.colSigned) {
                            // A character format on a numeric column prints a row of '#'.
                            if (cf.formatString.toLowerCase().startsWith("a")) // "char" format specified
                            {
                                colValue = Util.padRight("", '#', cf.colSize);
                            } // "numeric" format specified
                            else if (!rs.wasNull() && cf.formatString.length() > 0) {
                                try {
                                    // 9s become DecimalFormat '#' digits; a result wider than the
                                    // column becomes '#' fill, e.g. format "99" (width 3) with
                                    // 12345 prints "###".
                                    DecimalFormat df = new DecimalFormat(cf.formatString.replace('9', '#'));
                                    colValue = df.format(rs.getDouble(i));
                                    if (colValue.length() > cf.colSize) {
                                        //if the col value exceeds the size when formatted forcefully, pad with #
                                        colValue = Util.padRight("", '#', cf.colSize);
                                    }
                                } catch (Exception e) {
                                    colValue = Util.padRight("", '#', cf.colSize);
                                } 
                            }
                            colValue = Util.padLeft(colValue, ' ', cf.colSize);
                        }
                        columns[i - 1].text = colValue;
                    } catch (SQLException e) {
                        String msg = "";
                        // After a Ctrl-C cancel the "ERROR: " prefix is left out; the error rule
                        // still applies and printing stops.
                        if( monitorThread == null || !(monitorThread.isCanceled()))
                            msg = "ERROR: ";
                        
                        Util.println(msg+e.getMessage(), s);
                        handleSQLError(e,s);
                        return;
                    }
                }

                // Headers are printed only if a page fits them plus the new-page lines.
                if (dbRows == 1) {
                    headerRows = PrintUtils.countHeaderRows(cv, s);
                    PrintUtils.printPreHeader(s);
                    outRowCount = s.newPage;
                    if (s.pageSize > (headerRows + s.newPage)) 
                    {
                        outRowCount += PrintUtils.printColumnHeaders(cv, s);
                    }
                }

                // A full page starts a new one, repeating the pre-header and the headers.
                if (outRowCount >= s.pageSize) 
                {
                    PrintUtils.printPreHeader(s);
                    outRowCount = s.newPage;
                    if (s.pageSize > (headerRows + s.newPage)) 
                    {
                        outRowCount += PrintUtils.printColumnHeaders(cv, s);
                    }
                }

                // printRow returns the updated line count used for paging.
                outRowCount = PrintUtils.printRow(columns, s, "", s.colSep, s.lineSize, outRowCount);

                Util.println("", s);

            } while (rs.next());

            //Print cursors now
            Iterator cursorNames = cursors.keySet().iterator();
            while(cursorNames.hasNext()) {
                Util.println("", s);
                String key = (String)cursorNames.next();
                Util.println(key, s);
                printResultSet(cursors.get(key), isSelect, s, tokenSQL);
            }

            if (s.feedback.equals("ON")) {
                Util.println("", s);
                // The count is printed only for SELECT and only when rows reach the feedback
                // threshold.
                if (dbRows >= s.feedbackRows && isSelect) {
                    if (dbRows == 1)
                        Util.println("1 row retrieved." + System.getProperty("line.separator"), s);
                    else
                        Util.println(dbRows + " rows retrieved." + System.getProperty("line.separator"), s);
                }
            } 
            // The page size is put back as it was before printing.
            s.pageSize = origPageSize;
        } 
        else if (s.feedback.equals("ON") && isSelect)
        {
            // Reached when the result set is null or empty.
            Util.println("\nno rows selected\n", s);
        }        
    }

    // Sizes a result column from the first row, then applies stored COLUMN settings. For "explain"
    // output each column wraps at the line size divided by the column count, e.g. 80/1 = 80.
    private void adjustColumnValues(Column cf, int updatedColSize, Settings s, String[] tokenSQL) 
    {
        cf.adjustColSize(s, columnKount, updatedColSize);
        getColumnOverrides(cf, s);
        if (tokenSQL[0].equals("explain")) {
            cf.wrapper = "WRAPPED";
            cf.colSize = s.lineSize / columnKount; //make the value wrap properly
        }
    }

    // Builds a fresh descriptor list from the result metadata; names and labels are upper-cased so
    // COLUMN settings, stored upper-cased, match.
    private void initializeColumnsVector(ResultSet rs, Settings s, String[] tokenSQL) throws SQLException
    {
        cv = new Vector();

        ResultSetMetaData meta = rs.getMetaData();
        columnKount = meta.getColumnCount();

        //to write each column's metadata to
        Column cf = null;

        for (int i = 1; i <= columnKount; i++) {
            cf = new Column();

            
            cf.colName = meta.getColumnName(i).toUpperCase();
            cf.colLabel= meta.getColumnLabel(i).toUpperCase();
            
            cf.colType         = meta.getColumnType(i);
            cf.colTypeName     = meta.getColumnTypeName(i);
            cf.colNullable     = meta.isNullable(i);
            cf.colSigned       = meta.isSigned(i);
            cf.colSize         = meta.getColumnDisplaySize(i);
            cf.colPrecision    = meta.getPrecision(i);
            cf.colScale        = meta.getScale(i);

            cv.add(cf);
        }

    }
    
    // Polls every 400 ms until the monitor sees Enter or stops running; isReturnPressed clears the
    // flag, so each Enter is used once. Without a monitor it blocks on one byte of standard input.
    public void waitForReturnPressed() throws IOException
    {
        if(monitorThread != null)
        {
            while(monitorThread.getStatus()==MonitorStatus.RUNNING && monitorThread.isReturnPressed() == false)
            {
                try
                {
                    Thread.sleep(400);
                } catch (InterruptedException ex)
                {
                    // do nothing, just try again
                }
            }
        }
        else
            System.in.read();
    }
    
    
    private void waitForInputStreamMonitor(Settings s)
    {
        try
        {
            // The console is flushed before and after the join, and the field is cleared even when
            // no monitor ran.
            if(monitorThread != null && monitorThread.isAlive())
            {
                flushCharactersAlreadyRead();
                monitorThread.join();
                flushCharactersAlreadyRead();
            }
        }
        catch (InterruptedException ie)
        {
            Util.println("ERROR: "+ie.getMessage(), s);
        } 
        // Cleared so the next statement starts without a monitor.
        monitorThread = null;
    }
    
    // Flushes the shared console reader if it exists; IOExceptions are ignored.
    private void flushCharactersAlreadyRead()
    {
        if(EDBPlus.in != null)
        {
            try
            {
                EDBPlus.in.flush();
            } catch (IOException ex)
            {
                //do nothing
            }
        }
    }
    
    // Called from the monitor thread on Ctrl-C: cancels the running statement through the
    // session's database handler, then interrupts the worker. A failed cancel prints the error and
    // rolls back.
    protected void cancelJDBCTask()
    {
        if(jdbcWorkerThread != null)
        {
            try
            {
                EDBPlus.sessionSettings.getDBHandler().cancelStatement();
                if(jdbcWorkerThread != null)
                {
                    jdbcWorkerThread.interrupt();
                }
            } 
            catch (SQLException sqle)
            {
                Util.println("ERROR: "+sqle.getMessage(), EDBPlus.sessionSettings);
                EDBPlus.sessionSettings.getDBHandler().implicitRollback();
            }
        }
    }
    
    // Runs one statement off the main thread and prints its errors the same way as the inline path
    // in inputLooper.
    class JDBCWorkerThread extends Thread {
        
        private Settings s                      = null;
        private int lineFile                    = 0;
        private int lineStmt                    = 0;
        private StringBuffer sql                = null;
        private Thread mainThread               = null;
        private InputStreamMonitor streamMonitor= null;
        public JDBCWorkerThread( StringBuffer sql, 
                                 Settings s, 
                                 int lineFile, 
                                 int lineStmt, 
                                 Thread mainThread, 
                                 InputStreamMonitor streamMonitor)
        {
            this.sql = sql;
            this.s = s;
            this.lineFile = lineFile;
            this.lineStmt = lineStmt;
            this.mainThread = mainThread;
            this.streamMonitor = streamMonitor;
            // A daemon thread does not keep the process alive if it exits while a statement runs.
            setDaemon(true);
        }
        
        @Override
        public void run()
        {
            try
            {
                execJDBC(sql, s, lineFile, lineStmt);
            } catch (SQLException se)
            {
                // Errors caused by a Ctrl-C cancel are not reported.
                if(streamMonitor != null && streamMonitor.isCanceled())
                {
                    return;
                }
                String msg = se.getMessage();

                if(msg.startsWith("ERROR: "))
                        msg = msg.substring(7, msg.length());
                String execSQL = Util.rTrim(sql.toString(), s);

                displayLineNumber(execSQL, msg, s);
                Util.println(msg, s);
                handleSQLError(se,s);
            } catch (InternalException iex)
            {
                Util.println("EDB-"+Util.padLeft(""+iex.getErrorCode(),'0',4)+": "+iex.getMessage(), s);
                s.getDBHandler().implicitRollback();
            }
            finally
            {
                // Sets STOPPED whatever the outcome, which ends the monitor's loop after its
                // current read.
                streamMonitor.setStatus(MonitorStatus.STOPPED);
            }
        }
        
        @Override
        public String toString()
        {
            return "JDBCThread with TID: "+this.getId();
        }

    }
    
    // Reads the console one character at a time while its status is RUNNING. Ctrl-C cancels the
    // statement, Enter sets a flag and shows a prompt once the statement is over, and printable
    // characters are pushed back for the next line read.
    class InputStreamMonitor extends Thread {
        
    	private ConsoleReader in = null;
    	private Settings s 	   = null;
        /**
         * Volatile because the worker thread and the main thread change or read these values while
         * this thread loops.
         */
        private volatile boolean returnPressed = false;
        private volatile MonitorStatus status  = MonitorStatus.RUNNING;
        private boolean isInteractive = true;
    	
        /**
         * Starts as RUNNING so the read loop runs from the first pass.
         */
        public InputStreamMonitor(ConsoleReader in, Settings s, boolean isInteractive) {
            this.in = in;
            this.s  = s;
            this.isInteractive = isInteractive;
            setStatus(MonitorStatus.RUNNING);
        }

        @Override
        public void run() {
        	
            int ch = 0;
            while(isRunning()) 
            {
                try
                {
                    // Blocks until a key arrives, so a status change is seen only after the next
                    // character.
                    ch = in.readCharacter();
                    if(ch == 3) //control C
                    {
                        //cancel the activity and resume
                        status = MonitorStatus.CANCELED;
                        cancelJDBCTask();
                    }
                    else if(ch == '\n' || ch == '\r')
                    {
                        // While the statement still runs, Enter is only flushed; after it ended or
                        // was canceled, a new line and the prompt are printed.
                        if(!isStopped() && !isCanceled())
                        {
                            in.flush();
                        }
                        else
                        {
                            in.println();
                            in.flush();
                            Util.printPrompt(s,isInteractive);
                        }
                        returnPressed = true;
                    }
                    else if(!Character.isISOControl((char)ch))
                    {
                        // put the typed character back into the console input
                        try
                        {
                            // Pushed back so typed text is not lost before the main loop's next
                            // read.
                            in.putString(new Character((char)ch).toString());
                        } catch (IOException ex)
                        {
                            //do nothing here as we are counting on the char coming back in
                        }
                    }
                    
                }
                catch(Exception e)
                {
                    Util.println("MonitorThread: "+e.getMessage(), s);
                }
            }
        }
        
        public void setStatus(MonitorStatus status)
        {
            this.status = status;
        }
        
        public MonitorStatus getStatus()
        {
            return this.status;
        }
        
        public boolean isRunning()
        {
            return status == MonitorStatus.RUNNING;
        }
        
        public boolean isStopped()
        {
            return status == MonitorStatus.STOPPED;
        }
        
        public boolean isCanceled()
        {
            return status == MonitorStatus.CANCELED;
        }

        /**
         * Reports each Enter once: a true result clears the flag.
         */
        public boolean isReturnPressed()
        {
            if(returnPressed)
            {
                returnPressed = false;
                return true;
            }
            return false;
        }
        
        @Override
        public String toString()
        {
            return "MonitorThread with TID: "+this.getId();
        }
    }    
}
