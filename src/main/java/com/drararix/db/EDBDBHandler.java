/*
 * Connects to a PostgreSQL-compatible server through the com.drararix JDBC driver, runs user SQL,
 * and turns the server's command-status strings into the client's feedback messages. It also
 * implements DESCRIBE for tables, views, synonyms, procedures, functions and packages by querying
 * system catalogs. createEDBConnection must run first: it sets JVM-wide SSL properties, checks
 * targetServerType, opens conn, and creates two shared statements, commonStmt2 without a status
 * listener for internal catalog queries and commonStmt with one. The listener fills
 * statusMessages, which execute clears and which isSelect and handleCommandComplete then read to
 * decide on result display, printed feedback, DML counting and autocommit.
 */
package com.drararix.db;

import com.drararix.Column;
import com.drararix.CommandStatusListener;
import com.drararix.PGConnection;
import com.drararix.PGNotification;
import com.drararix.PrintUtils;
import com.drararix.Settings;
import com.drararix.Util;
import com.drararix.core.BaseStatement;
import com.drararix.exception.InternalException;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/**
 * DBHandler for EDB
 */
public class EDBDBHandler extends DBHandler {

    //Final string indicating default database product name
    public static final String DEFAULT_PRODUCT_NAME = "EnterpriseDB";
    
    //Minimum supported database version
    public static final String MINIMUM_SUPPORTED_DB_VERSION = "8.2.4";
    
    //Default database port
    public static final String DEFAULT_DB_PORT = "5444";
    
    //Default database name
    public static final String DEFAULT_DB_NAME = "edb";

    //ArrayList of status messages
    private ArrayList<String> statusMessages = new ArrayList<>();
    
    /**
     * Accepted targetServerType values. isTargetServerTypeContains finds them with
     * Arrays.binarySearch, which only works because the static block sorts this array at class
     * load. Matching is exact and case-sensitive, so preferSlave passes while preferslave is
     * rejected.
     */
    public static final String[] TARGET_SERVER_TYPE = {"any" , "primary", "master","slave","secondary", "preferSlave", "preferSecondary", "preferPrimary", "preferSyncSecondary"};                   
                        
    /**
     * Asks the server for the address and port of the backend serving this session;
     * readDatabaseServerHostPort reads the two columns in this order.
     */
    private static final String SELECT_SERVER_HOST_PORT = "SELECT INET_SERVER_ADDR(), INET_SERVER_PORT()";

			
    static {
        // Sorting runs once, before any validation can use the array; binarySearch on the unsorted
        // mixed-case list could miss valid entries.
        Arrays.sort(TARGET_SERVER_TYPE);
    }

    //additional common statement
    private Statement commonStmt2 = null;
    
    /**
     * Starts with the default product name; createEDBConnection overwrites productName with the
     * name the server's metadata reports.
     */
    public EDBDBHandler()
    {
        productName = DEFAULT_PRODUCT_NAME;
    }

    /**
     * Creates connection
     * 
     * @param host Host name
     * @param port Port
     * @param dbName Database name
     * @param userName User name
     * @param password User's password
     * @param urlOptions  Other URL options to be appended
     * @return Connection instance created
     * @throws ClassNotFoundException If driver could not be found
     * @throws SQLException If connection could not be created
     * @throws InternalException If connection could not be created internally
     */
    @Override
    public Connection createConnection(String host, String port, String dbName, String userName, String password,
            String urlOptions) throws ClassNotFoundException, SQLException, InternalException {
    
        // The single-host form is the multi-host path with one-element arrays, so both overloads
        // share the same SSL setup, validation and statement creation.
        return createEDBConnection(new String[]{host}, new String[]{port}, dbName, userName, password, urlOptions);
    }

    /**
     * Order matters here. SSL system properties and targetServerType are settled before
     * DriverManager opens the connection. The product name, version and both shared statements are
     * set only after the connection succeeds. A failure before getConnection throws and leaves
     * conn unchanged.
     */
    private Connection createEDBConnection(String[] hosts, String[] ports, String dbName, String userName, String password, String urlOptions)
            throws ClassNotFoundException, SQLException, InternalException {

        //Load the driver
        Class.forName("com.drararix.Driver");
        
        //Connection properties
        Properties props = new Properties();
        // User and password travel as connection properties, not in the URL string built below,
        // together with the two allow* driver flags.
        props.setProperty("user", userName);
        props.setProperty("password", password);
        props.setProperty("allowEncodingChanges", "true");
        props.setProperty("allowDateStyleChanges", "true");

        // SSL handling starts only when the option text contains ssl=true. Every setting below is
        // a JVM-wide System property, so it also applies to later connections in the same process.
        // Values left by an earlier connection stay in place and suppress the environment and
        // home-directory fallbacks for later ones.
        if (urlOptions != null && urlOptions.contains("ssl=true")) {
            //Set SSL related properties from the URL options every time we connect to database
            String[] urlOptionsArray = urlOptions.split("&");
            for (String urlOption : urlOptionsArray) {                    
                // An option whose text contains sslcert sets the trust store path, and one
                // containing sslkey sets the key store path. Only pairs with exactly one '=' are
                // used: sslcert=/certs/root.jks splits into two parts and is applied, while a
                // value holding another '=' splits into three and is ignored.
                if (urlOption.contains("sslcert")) {
                    String[] sslCertValue = urlOption.split("=");
                    if(sslCertValue.length == 2) {
                        System.setProperty("javax.net.ssl.trustStore", sslCertValue[1].trim());
                    }
                } else if (urlOption.contains("sslkey")) {
                    String[] sslKeyValue = urlOption.split("=");
                    if(sslKeyValue.length == 2) {
                        System.setProperty("javax.net.ssl.keyStore", sslKeyValue[1].trim());
                    }
                }
            }
            // Environment variables fill in only stores that are still unset or empty after the
            // URL options, so URL values take precedence over PGSSLCERT and PGSSLKEY.
            String trustStore = System.getProperty("javax.net.ssl.trustStore");
            String keyStore = System.getProperty("javax.net.ssl.keyStore");
            if((trustStore == null || trustStore.isEmpty())
                    && (System.getenv("PGSSLCERT") != null)) {
                    System.setProperty("javax.net.ssl.trustStore", 
                                                System.getenv("PGSSLCERT"));
            }
            if((keyStore == null || keyStore.isEmpty())
                    && (System.getenv("PGSSLKEY") != null)) {
                    System.setProperty("javax.net.ssl.keyStore", 
                                                System.getenv("PGSSLKEY"));
            }        
            //Setting the SSL factory

            props.setProperty("sslfactory", "com.drararix.ssl.EDBPSSLSocketFactory");
            //Setting properties to default values if they are null

            String homeDirectory = System.getProperty("user.home");
            // Store types default to pkcs12 for the key store and jks for the trust store, but
            // only when the JVM has none configured.
            String keyStoreType  = System.getProperty("javax.net.ssl.keyStoreType");
            if (keyStoreType == null || keyStoreType.isEmpty()) {
                System.setProperty("javax.net.ssl.keyStoreType","pkcs12");
            }
            String trustStoreType  = System.getProperty("javax.net.ssl.trustStoreType");
            if (trustStoreType == null || trustStoreType.isEmpty()) {
                System.setProperty("javax.net.ssl.trustStoreType","jks");
            }
            // Passwords from the environment are applied whenever present and overwrite any value
            // already set.
            String sslKeyPass = System.getenv("PGSSLKEYPASS");
            if(sslKeyPass != null) {
                System.setProperty("javax.net.ssl.keyStorePassword", sslKeyPass);
            }
            String sslCertPass = System.getenv("PGSSLCERTPASS");
            if(sslCertPass != null) {
                System.setProperty("javax.net.ssl.trustStorePassword", 
                    System.getenv("PGSSLCERTPASS"));
            }
            // Read again because the URL options or PGSSLCERT may have set it above; the
            // home-directory default is only the last resort.
            trustStore = System.getProperty("javax.net.ssl.trustStore");

            if (trustStore == null || trustStore.isEmpty()) {
                String clientkeyStorePath = homeDirectory + "/.postgresql/postgresql.jks";
                File clientKeyStoreFile = new File(clientkeyStorePath);
                if (!clientKeyStoreFile.exists()) {
                    // If ~/.postgresql/postgresql.jks is absent, the path switches to
                    // postgresql.keystore in the same directory without checking that this second
                    // file exists.
                    clientkeyStorePath = clientkeyStorePath.replace(".jks",".keystore");
                }
                System.setProperty("javax.net.ssl.trustStore", clientkeyStorePath);
            }
            keyStore = System.getProperty("javax.net.ssl.keyStore");
            if (keyStore == null || keyStore.isEmpty()) {
                // The key store falls back to ~/.postgresql/postgresql.p12, matching the pkcs12
                // default type chosen above.
                System.setProperty("javax.net.ssl.keyStore", homeDirectory + "/.postgresql/postgresql.p12");
            }
        }

        // Only the first option containing targetServerType is examined, because the loop breaks
        // after it. An empty value such as targetServerType= splits into one part and is not
        // checked. A trimmed value outside TARGET_SERVER_TYPE aborts with InternalException before
        // any connection attempt.
        if (urlOptions != null && urlOptions.contains("targetServerType=")) {
            String[] connectionParameters = urlOptions.split("&");
            for (String connParameter : connectionParameters) {
                if (connParameter.contains("targetServerType")) {
                    String[] optionValue = connParameter.split("=");
                    if (optionValue.length == 2) {
                        if (!isTargetServerTypeContains(optionValue[1].trim())) {
                            throw new InternalException("ERROR: Invalid targetServerType value: \"" + optionValue[1]
                                   + "\"", 0x02);
                        }
                    }

                    break;
                }
            }
        }

        StringBuilder connectionURLPart = new StringBuilder("jdbc:edb://");
        for (int i = 0; i < hosts.length; i++) {
            connectionURLPart.append(hosts[i]).append(":").append(ports[i]).append(",");
        }
        // Drops the comma left after the last pair. The database name follows a slash and
        // urlOptions is appended exactly as given, so any separator before the options has to be
        // part of that string.
        connectionURLPart.setLength(connectionURLPart.length() - 1);
        //Creating a connection
        conn = DriverManager
                .getConnection(connectionURLPart + "/" + dbName + (urlOptions != null ? urlOptions: ""), props);

        //Storing database product name
        productName = conn.getMetaData().getDatabaseProductName();

        //Storing database version
        dbVersion = conn.getMetaData().getDatabaseProductVersion();

        // commonStmt2 is a plain statement without the status listener, so the session setting
        // here and the catalog queries later run through it never add entries to statusMessages.
        commonStmt2 = conn.createStatement();
        // Turns on the statement-level transaction setting for this session; implicitRollback
        // later reads the same setting back from pg_settings to decide whether to roll back.
        commonStmt2.execute("SET edb_stmt_level_tx TO on;");
        // commonStmt is created through createStatement so it carries the listener; execute,
        // handleCommandComplete, readGUC and setFetchSize all rely on it being set here.
        commonStmt = createStatement();
        return conn;
    }

    /**
     * Creates a statement attaching a status listener to it
     * 
     * @return Statement instance
     * @throws SQLException If statement could not be created.
     */
    @Override
    public Statement createStatement() throws SQLException {

        //Creating a statement
        Statement stmt = conn.createStatement();

        //Adding a status listener
        ((BaseStatement) stmt).addCommandStatusListener(new CommandStatusListener() {
            // Starts true, so the first BEGIN the server reports, and the first BEGIN after each
            // COMMIT, is swallowed, while a further BEGIN is recorded. For the sequence BEGIN,
            // INSERT 0 1, COMMIT, BEGIN, only INSERT 0 1 and COMMIT are kept.
            boolean sawCommit = true;
            public void commandStatus(String cmdStatus) {
                // The list is recreated if it has been set to null, so the listener never fails on
                // a missing list.
                if (statusMessages == null) {
                    statusMessages = new ArrayList<String>();
                }
                if (cmdStatus.equalsIgnoreCase("BEGIN") && sawCommit) {
                    sawCommit = false;
                } else {
                    if (cmdStatus.equalsIgnoreCase("COMMIT")) {
                        sawCommit = true;
                    }
                    statusMessages.add(cmdStatus);
                }
            }
        });
        return stmt;
    }

    @Override
    public void execute(String[] sqlTokens, boolean isCodeBlock, String sql) throws SQLException {

        // Each execution starts with an empty status list, so isSelect and handleCommandComplete
        // see only the statuses produced by this one statement.
        statusMessages.clear();

        //create statements, wrapped code and code blocks are executed through the driver statement class
        if (sqlTokens[0].trim().equals("create")
                || sqlTokens[0].trim().equalsIgnoreCase("$__EDBwrapped__$")
                || isCodeBlock) {
            // Statements whose first token is create, wrapped code, and code blocks go through
            // reflection. The driver statement class comes from getStatementClass, and its public
            // execute(String) is invoked on the same commonStmt, so the status listener still
            // records the result.
            try {
                Class klass = getStatementClass();                    
                // asSubclass throws ClassCastException when commonStmt is not an instance of the
                // found class; that exception is not among the ones caught below.
                Method m = commonStmt.getClass().asSubclass(klass).getMethod("execute", new Class[]{String.class});
                m.invoke(commonStmt, new Object[]{sql});
            } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException ex) {                                
                throw new SQLException(ex.getMessage());                    
            } catch (InvocationTargetException ex) {
                // Reflection wraps whatever execute threw. An SQLException from the server is
                // rethrown as it is, so callers see the original message and state. Other causes
                // are wrapped in a new SQLException, and a missing cause wraps the reflection
                // exception itself.
                if (ex.getCause() != null) {
                    if (ex.getCause() instanceof SQLException) {
                        throw (SQLException) ex.getCause();
                    } else {
                        throw new SQLException(ex.getCause());
                    }
                } else {
                    throw new SQLException(ex);
                }
            }
        } else {
            // All other SQL runs directly on commonStmt.
            commonStmt.execute(sql);
        }
    }

    @Override
    public void execute(String[] sqlTokens, String sql) throws SQLException {
        // The two-argument form treats the statement as not being a code block.
        execute(sqlTokens, false, sql);
    }
    
    @Override
    public boolean isSelect(String[] sqlTokens) {
        boolean isSelect = false;
        // The decision comes from the last recorded status, not from the SQL text. The regex must
        // match the whole lowercased string, so "SELECT 3" and "select" qualify but "SELECTED"
        // does not. With no status recorded the result is false.
        if (statusMessages.size() > 0) {
            //if the last status message starts with "select", then it's a SELECT statement
            isSelect = statusMessages.get(statusMessages.size() - 1).toLowerCase().matches("(select)|(select\\s+.*)");
        }
        //EDB CREATE TABLE ABC AS SELECT
        if (sqlTokens[0].equals("create")) {
            // CREATE TABLE ... AS SELECT reports a SELECT status, but a first SQL token of create
            // overrides it, so no result set is expected.
            isSelect = false;
        }
        return isSelect;

    }
    
    @Override
    public void printNotifications(Settings s) throws SQLException {
        //PG: printing asynchronous notification
        PGNotification[] notifications = ((PGConnection) conn).getNotifications();
        // getNotifications may return null when nothing is pending; each notification is printed
        // with its name and the process id of the server backend that sent it.
        if (notifications != null) {
            for (int i = 0; i < notifications.length; i++) {
                Util.println("Asynchronous notification \"" + notifications[i].getName() + "\" received from server process with PID " + notifications[i].getPID() + ".", s);
            }
        }
    }
    
    @Override
    public void handleCommandComplete(String[] sqlTokens, Settings s) throws SQLException {
        // The update count is read once from commonStmt and reused for every INSERT, UPDATE or
        // DELETE status in the list.
        int updateCount = commonStmt.getUpdateCount();
        //Wrapped code reports no update count
        if (sqlTokens[0].trim().equalsIgnoreCase("$__EDBwrapped__$")) {
            // Wrapped code forces the count to -1, which selects the "INSERT completed." style
            // messages below instead of row counts.
            updateCount = -1;
        }
        // statusMessages.size() is read again on each pass, so a status that the listener appends
        // while this loop runs, such as one from the commit executed on commonStmt below, is
        // processed in the same loop.
        for (int i = 0; i < statusMessages.size(); i++) {
            String currentMessage = statusMessages.get(i);
            // BEGIN statuses carry no feedback and are skipped.
            if (currentMessage.equalsIgnoreCase("begin")) {
                continue;
            }
            //check for SELECT
            if (currentMessage.toLowerCase().matches("(select)|(select\\s+.*)") && sqlTokens[0].equals("create")) {
                // For CREATE ... AS SELECT, the server's SELECT status is replaced by the SQL
                // tokens that come before as. Tokens create, table, abc, as, select give "create
                // table abc", which later prints as "Table Abc created.".
                currentMessage = "";
                for (int index = 0; index < sqlTokens.length; index++) {
                    if (index + 1 < sqlTokens.length && sqlTokens[index + 1].equals("as")) {
                        break;
                    }
                    currentMessage += sqlTokens[index] + " ";
                }
                currentMessage = currentMessage.trim();
            }
            // sqlTokens now holds the lowercased words of the current message, not of the
            // statement. Every check below, and the create test on later passes, reads these
            // message words; "INSERT 0 3" becomes insert, 0, 3.
            sqlTokens = currentMessage.trim().toLowerCase().split("\\s");
            String msgDescription = "";
            // A message whose first word is edb-spl is printed as the status text followed by a
            // period.
            if (sqlTokens[0].equals("edb-spl")) {
                msgDescription = currentMessage + ".";
            } else {
                msgDescription = "\n";
                // A one-word status prints as that word uppercased followed by completed; for
                // example, listen gives "LISTEN completed.".
                if (sqlTokens.length == 1) {
                    msgDescription += sqlTokens[0].toUpperCase() + " completed.";
                } else {
                    // The words after the verb are capitalised and the verb is moved to the end,
                    // then put in the past tense. "CREATE TABLE" gives "Table create" and, since
                    // it already ends in e, "Table created."; "ALTER TABLE" gets an added e and
                    // becomes "Table altered.".
                    for (int j = 1; j < sqlTokens.length; j++) {
                        if (j > 1) {
                            msgDescription += " ";
                        }
                        msgDescription += sqlTokens[j].substring(0, 1).toUpperCase() + sqlTokens[j].substring(1, sqlTokens[j].length());
                    }
                    msgDescription += " " + sqlTokens[0];
                    // drop needs its p doubled: "Table drop" becomes "Table dropp", then "Table
                    // droppe", then "Table dropped.".
                    if (sqlTokens[0].equals("drop")) {
                        msgDescription += "p";
                    }
                    if (!msgDescription.endsWith("e"))
                    {
                        msgDescription += "e";
                    }
                    msgDescription += "d.";
                }
            }
            msgDescription += "\n";
            // The block is skipped only for begin or declare while feedback is ON. With feedback
            // OFF it is entered, so commit and rollback still reset stmtDmlCounter, while every
            // printing branch below also requires feedback ON.
            if (!(sqlTokens[0].equals("begin") || sqlTokens[0].equals("declare")) || !s.feedback.equals("ON")) {
                // commit and rollback statuses end the current transaction, so the DML counter
                // behind row-based autocommit starts again from zero.
                if (sqlTokens[0].equals("commit")) {
                    //Reset the DML counter for autocommit
                    stmtDmlCounter = 0;
                    //Print message
                    if (s.feedback.equals("ON")) {
                        Util.println("\nCOMMIT completed.\n", s);
                    }
                } //if (sqlTokens[0].equals("commit"))
                else if (sqlTokens[0].equals("rollback")) {
                    //Reset the DML counter for autocommit
                    stmtDmlCounter = 0;
                    //Print message
                    if (s.feedback.equals("ON")) {
                        Util.println("\nROLLBACK completed.\n", s);
                    }
                } //if (sqlTokens[0].equals("rollback"))
                else if (sqlTokens[0].equals("insert") && s.feedback.equals("ON")) {
                    // A negative count, such as the -1 set for wrapped code, prints a generic
                    // message. A count of 1 prints the singular form and any other count the
                    // plural; updateCount 3 gives "3 rows INSERTED.".
                    if (updateCount < 0) //-1
                    {
                        Util.println("\nINSERT completed.\n", s);
                    } else if (updateCount == 1) {
                        Util.println("\n1 row INSERTED.\n", s);
                    } else {
                        Util.println("\n" + updateCount + " rows INSERTED.\n", s);
                    }
                } //if (sqlTokens[0].equals("insert"))
                else if (sqlTokens[0].equals("update") && s.feedback.equals("ON")) {
                    if (updateCount < 0) {
                        Util.println("\nUPDATE completed.\n", s);
                    } else if (updateCount == 1) {
                        Util.println("\n1 row UPDATED.\n", s);
                    } else {
                        Util.println("\n" + updateCount + " rows UPDATED.\n", s);
                    }
                } //if (sqlTokens[0].equals("update"))
                else if (sqlTokens[0].equals("delete") && s.feedback.equals("ON")) {
                    if (updateCount < 0) {
                        Util.println("\nDELETE completed.\n", s);
                    } else if (updateCount == 1) {
                        Util.println("\n1 row DELETED.\n", s);
                    } else {
                        Util.println("\n" + updateCount + " rows DELETED.\n", s);
                    }
                } //if (sqlTokens[0].equals("delete"))
                else if ((sqlTokens[0].equals("create") || sqlTokens[0].equals("drop") || sqlTokens[0].equals("truncate"))
                        && s.feedback.equals("ON")) {
                    // DDL verbs print the past-tense sentence built from the status, such as
                    // "Table dropped.".
                    Util.println(msgDescription, s);
                } else if (!(sqlTokens[0].equals("select") || sqlTokens[0].equals("declare") || sqlTokens[0].equals("begin"))
                        && s.feedback.equals("ON")) {
                    // Any other status except select, declare and begin, for example ALTER TABLE
                    // or GRANT, also prints its built sentence.
                    Util.println(msgDescription, s);
                }
            }
            //Auto commit block
            if (sqlTokens[0].equals("insert") || sqlTokens[0].equals("update") || sqlTokens[0].equals("delete")) {
                // Each INSERT, UPDATE or DELETE status counts once, not once per row. When the
                // count reaches s.autocommitRows and autocommit is ON, the counter is reset and a
                // commit runs: visibly through commonStmt when feedback is ON, otherwise quietly
                // through silentCommit. With autocommitRows 10, the tenth counted DML status
                // commits. The DDL verbs drop, create, truncate, alter, grant, comment and revoke
                // are always passed to silentCommit.
                stmtDmlCounter++;
                if ((stmtDmlCounter >= (s.autocommitRows)) && s.autocommit.equals("ON")) {
                    stmtDmlCounter = 0;
                    if (s.feedback.equals("ON")) {
                        commonStmt.execute("commit");
                    } else {
                        //Commit quietly
                        silentCommit();
                    }
                }
            } //Auto DDL Committ
            else if (sqlTokens[0].equals("drop") || sqlTokens[0].equals("create") || sqlTokens[0].equals("truncate") || sqlTokens[0].equals("alter") || sqlTokens[0].equals("grant") || sqlTokens[0].equals("comment") || sqlTokens[0].equals("revoke"))
            {
                //Commit quietly
                silentCommit();
            }
        }
    }

    @Override
    public String getSupportedVersion()
    {
        // Reports the fixed minimum version, not the connected server's version, which is held in
        // dbVersion.
        return MINIMUM_SUPPORTED_DB_VERSION;
    }
    
    /**
     * Describes objects
     * 
     * @param arg Object identifier
     */
    @Override
    public void describeObject(String arg, Settings s) {
        // Describing needs a live connection; without one only a message is printed.
        if (!s.isConnectedDB) {
            Util.println("Not connected", s);
            return;
        }
        String sDesc = arg;
        String mySchema = null;
        String myObject = null;
        String invalidDescribe = "ERROR: Describe string must be of the form:  [schema.]object \n   where object can be a table, view, package, procedure, or function.";
        
        sDesc = Util.rTrim(sDesc, s);
        
        //Reset sDesc
        sDesc = sDesc.trim();
        
        //Scan token(s)
        String[] tokens = DBUtils.split(sDesc, new char[] {'.', ' '}, '\"', false);
        // The argument was split on dots and spaces, with double quotes grouping, so "My
        // Schema".emp yields two tokens. Any token starting with a single quote is rejected as an
        // illegal identifier.
        for (int i =0; ((tokens != null) && (i < tokens.length)); i++) {
            if (tokens[i].startsWith("'")) {
                Util.println("ERROR: Illegal Identifier.", s);
                return;
            }            
        }
        
        // Only object or schema.object is accepted; zero tokens or more than two print the usage
        // text. A single token is the object with no schema, which makes the later lookups walk
        // the search path.
        if (tokens == null || tokens.length == 0 || tokens.length > 2) {            
            Util.println(invalidDescribe, s);
            return;
        }
        else if (tokens.length == 1) {
            //No schema given
            myObject = tokens[0];
        } //if (tokens.length == 1)
        else {
            mySchema = tokens[0];
            myObject = tokens[1];
        } //else (from if (tokens.length == 1))
        
        // Names are matched without regard to case through UPPER() unless they were double-quoted
        // or came from a synonym.
        boolean isObjectCaseSensitive = false;
        boolean isSchemaCaseSensitive = false;
        if (mySchema != null) {
            // A schema given by the user is escaped now, before the synonym lookup embeds it in
            // SQL text.
            mySchema = DBUtils.escapeSingleQuotes(mySchema);
        }
        //Synonyms check here
        String[] synObj = getSynonymObject(Util.rTrim(DBUtils.escapeSingleQuotes(myObject), s), mySchema);

        // A synonym hit replaces schema and object with the target names stored in the catalog;
        // those are exact names, so both comparisons become case-sensitive.
        if (synObj != null && synObj.length == 2) {
            isObjectCaseSensitive = true;
            isSchemaCaseSensitive = true;
            mySchema = synObj[0];
            myObject = synObj[1];
        }
        
        // End of Synonym check
        //Unescape any escape characters
        arg = DBUtils.removeEscapeChar(arg, '\"');
        // Only a schema supplied by a synonym still needs its single quotes doubled.
        if (mySchema != null && synObj != null && synObj.length == 2) {
            //the schema the user gave was escaped before the synonym check
            mySchema = DBUtils.escapeSingleQuotes(mySchema);
        }
        // A leading double quote marks a quoted identifier: the quotes are removed and matching
        // becomes exact.
        myObject = DBUtils.escapeSingleQuotes(myObject);
        if (myObject != null && myObject.startsWith("\"")) {
            isObjectCaseSensitive = true;
            myObject = DBUtils.removeEscapeChar(myObject, '\"');
        }
        if (mySchema != null && mySchema.startsWith("\"")) {
            isSchemaCaseSensitive = true;
            mySchema = DBUtils.removeEscapeChar(mySchema, '\"');
        }        
        // describeTablesAndViews returns -1 when no relation is found and otherwise the number of
        // objects it described; describeProceduralLogic returns a count of zero or more. The sum
        // is -1 only when both found nothing: a missing table plus one matching function gives -1
        // + 1 = 0, which is not reported as not found.
        int returnKount = describeTablesAndViews(mySchema, myObject, isSchemaCaseSensitive, isObjectCaseSensitive, s);
        returnKount += describeProceduralLogic(mySchema, myObject, isSchemaCaseSensitive, isObjectCaseSensitive, s);
        
        if (returnKount == -1) {
            Util.println("ERROR: Object " + Util.rTrim(sDesc.trim(), s) + " not found.\n", s);
        }
        else
        {
            //Print extra line
            Util.println(" ", s);
        }
    }
    
    /**
     * Without a schema, it walks the search path and stops at the first schema where pg_class
     * holds a relation of kind r, s or v with that name. With an explicit schema, found is set
     * before the first pass, so only that schema is checked. It returns the number of matching
     * information_schema rows for the first schema that passes, or -1 if none does.
     */
    private int describeTablesAndViews(String schema, String myObject, boolean isSchemaCaseSensitive, boolean isObjectCaseSensitive, Settings s)
    {
        boolean found = false;
        String mySchema = schema;
        
        String[] searchPath = getSearchPath(s);
        int index = 0;
        while (!found && index < searchPath.length) {
            //only validate the existence of the object against the current search path position, if the schema is empty.
            if (schema == null) {
                // Search-path entries are raw names, so their single quotes are doubled before
                // they go into the SQL text.
                mySchema = DBUtils.escapeSingleQuotes(searchPath[index]);
            } else {
                found = true;
            }
            index++;
            String userObjectSQL;
            //Find the table or view        
            userObjectSQL = "SELECT distinct \n       table_schema as schemaname, \n       table_name   as object_name, \n       is_updatable \n  FROM information_schema.columns \n";
            // Case-insensitive matching compares UPPER() on the server side with the name
            // uppercased in Java, so emp matches EMP and Emp.
            if (isObjectCaseSensitive)
            {
                userObjectSQL += " WHERE table_name = '" + myObject + "'";
            }
            else
            {
                userObjectSQL += " WHERE UPPER(table_name) = '" + myObject.toUpperCase() + "'";
            }
            String relationSql = "SELECT  relname FROM pg_class rel WHERE ((relkind = 'r') OR (relkind = 's') OR (relkind = 'v')) ";
            if (isObjectCaseSensitive)
            {
                relationSql += "AND relname='" + myObject+"' ";
            } else {
                relationSql += "AND UPPER(relname)='" + myObject.toUpperCase() + "' ";
            }
            // The schema filter applies only to a non-empty schema, and the pg_class check accepts
            // only namespaces whose nspparent is 0.
            if (mySchema != null && mySchema.length() > 0)
            {
                if (isSchemaCaseSensitive)
                {
                    userObjectSQL += "\n   AND table_schema = '" + mySchema + "'";
                    relationSql+= "\n AND relnamespace = (select oid from pg_namespace where nspname = '" + mySchema + "' and nspparent=0)";
                }
                else
                {
                    userObjectSQL += "\n   AND UPPER(table_schema) = '" + mySchema.toUpperCase() + "'";
                    relationSql+= "\n AND relnamespace = (select oid from pg_namespace where UPPER(nspname) = '" + mySchema.toUpperCase() + "' and nspparent=0)";
                }
            }
            //Go on with the next search path entry if the relation does not exist there
            try {
                // A schema without the relation moves the loop on to the next search-path entry.
                // If the check query itself fails, the exception is ignored, found keeps its
                // value, and describing proceeds for this schema.
                if (!commonStmt2.executeQuery(relationSql).next()) {
                    continue;
                }
                found = true;
            } catch (SQLException e) { }
            //Suppress feedback while describing
            String currentFeedbackState = s.feedback;
            // Feedback is forced OFF while describing and restored in finally, also when an SQL
            // error occurs.
            s.feedback = "OFF";
            int kounter = 0;
            Statement stmt3 = null;
            ResultSet rs3 = null;
            ResultSet rs2 = null;
            try
            {
                stmt3 = conn.createStatement();
                // The object query runs on commonStmt2 while stmt3, a separate statement, fetches
                // each object's columns. Executing on the same statement would close rs2 in the
                // middle of the loop.
                commonStmt2.execute(userObjectSQL);
                rs2 = commonStmt2.getResultSet();
                while (rs2.next())
                {
                    // kounter counts described objects, one per rs2 row, not their columns.
                    kounter++;
                    String schemaName = rs2.getString(1);
                    String objectName = rs2.getString(2);
                    Util.println(" ", s);
                    // Names read back from the catalog are exact, so the column query is built
                    // case-sensitively after any single quotes are doubled.
                    StringBuffer sb = getDescribeSQL(DBUtils.escapeSingleQuotes(schemaName), DBUtils.escapeSingleQuotes(objectName), true, true);
                    stmt3.execute(sb.toString());
                    rs3 = stmt3.getResultSet();
                    int typeLength = 12;
                    int nameLength = 18;
                    // Column widths scale with the line size. At 42 or more, the type column gets
                    // 40 percent of lineSize minus 11 and the name column gets the rest: for
                    // lineSize 80, typeLength is (69 * 40) / 100 = 27 and nameLength is 80 - 27 -
                    // 11 = 42. Narrower lines keep 12 and 18.
                    if (s.lineSize >= 42)
                    {
                        typeLength = ((s.lineSize - 11) * 40) / 100;
                        nameLength = s.lineSize - typeLength - 11;
                    } //if (s.lineSize >= 42)
                    // The header and dashed underline print only when the object has at least one
                    // column; the do-while then prints that first row before advancing.
                    if (rs3.next())
                    {                                
                        PrintUtils.printRow(new Column[] {new Column("Name", nameLength, ""), new Column("Null?", 8, ""), new Column("Data Type", typeLength, "")}, s, " ");                                
                        Util.println("", s);                                
                        PrintUtils.printRow(new Column[] {new Column(Util.padRight("", '-', nameLength), nameLength, ""), new Column(Util.padRight("", '-', 8), 8, ""), new Column(Util.padRight("", '-', typeLength), typeLength, "")}, s, " ");                                
                        Util.println("", s);                                
                        do
                        {
                            String columnName = rs3.getString(1).toUpperCase();
                            String isNullable = rs3.getString(2);
                            // is_nullable holds YES or NO; the blank alternative keeps the same
                            // nine-character width as "NOT NULL ".
                            if (isNullable.equals("NO"))
                            {
                                isNullable = "NOT NULL ";
                            }
                            else
                            {
                                isNullable = "         ";
                            }
                            String dataType = rs3.getString(3);
                            
                            // Type names are rewritten in sequence, and the order matters:
                            // CHARACTER VARYING must become VARCHAR2 before the plain CHARACTER
                            // rule runs, or it would end up as CHAR VARYING. Array types keep
                            // their underscore prefix through the rewrites, so _INT4 becomes
                            // _INTEGER and then INTEGER[].
                            dataType = dataType.replaceAll("NUMERIC", "NUMBER"); //PostgreSQL NUMERIC vs. NUMBER
                            dataType = dataType.replaceAll("CHARACTER VARYING", "VARCHAR2");
                            dataType = dataType.replaceAll("CHARACTER", "CHAR");
                            dataType = dataType.replaceAll("BYTEA", "BLOB");
                            dataType = dataType.replaceAll("TEXT", "CLOB");
                            dataType = dataType.replaceAll("BPCHAR", "CHAR(1)");
                            dataType = dataType.replaceAll("INT2", "SMALLINT");
                            dataType = dataType.replaceAll("INT8", "BIGINT");
                            dataType = dataType.replaceAll("INT4", "INTEGER");
                            if (dataType.startsWith("_")) //array types
                            {
                                dataType = dataType.substring(1) + "[]";
                            }
                            // Character types take their maximum length from column 4, as in
                            // VARCHAR2(30); a null length leaves the bare name.
                            if (dataType.equals("VARCHAR2") || dataType.equals("CHAR"))
                            {
                                String dataLength = rs3.getString(4);
                                if (dataLength != null)
                                {
                                    dataType += "(" + dataLength + ")";
                                }
                            }
                            // NUMBER takes precision from column 5 and scale from column 6,
                            // defaulting to 38 and 0. Precision 10 with scale 2 gives
                            // NUMBER(10,2), and both null give NUMBER(38).
                            if (dataType.equals("NUMBER"))
                            {
                                String precision = rs3.getString(5);
                                if (precision == null)
                                {
                                    precision = "38";
                                }
                                String scale = rs3.getString(6);
                                if (scale == null)
                                {
                                    scale = "0";
                                }
                                dataType += "(" + precision;
                                if (scale.equals("0"))
                                {
                                    dataType += ")";
                                }
                                else
                                {
                                    dataType += "," + scale + ")";
                                }
                            }
                            // Timestamps use the datetime precision from column 7. A null or 0
                            // precision shows as DATE. Precision 6 gives TIMESTAMP(6), or
                            // TIMESTAMP(6) WITH TIME ZONE for the time zone type; TIMESTAMP
                            // WITHOUT TIME ZONE falls into the last branch.
                            if (dataType.startsWith("TIMESTAMP"))
                            {
                                String precision = rs3.getString(7);
                                if (precision == null)
                                {
                                    dataType = "DATE";
                                }
                                else if (precision.trim().equals("0"))
                                {
                                    dataType = "DATE";
                                } 
                                else if (dataType.equals("TIMESTAMP WITH TIME ZONE"))
                                {
                                    dataType = "TIMESTAMP(" + precision.trim() + ") WITH TIME ZONE";
                                } 
                                else
                                {
                                    dataType = "TIMESTAMP(" + precision.trim() + ")";
                                }
                            } //if (dataType.startsWith("TIMESTAMP"))
                            PrintUtils.printRow(new Column[] {new Column(columnName, nameLength, "WRAPPED"), new Column(isNullable, 8, ""), new Column(dataType, typeLength, "")}, s, " ");   
                            Util.println("", s);                                    
                        }
                        while (rs3.next());
                    } //if (rs3.next())
                    rs3.close();
                } //while (rs2.next())
            }
            catch (SQLException se)
            {
                // SQL errors are printed to standard output rather than through Util, and
                // implicitRollback may roll back the transaction, depending on the statement-level
                // setting.
                System.out.println(se.getMessage());
                System.out.println("ERROR: Unexpected SQL Error.");
                implicitRollback();
            }
            finally
            {
                //Set the feedback back
                s.feedback = currentFeedbackState;
                // The return in finally ends the method after the first schema that reaches the
                // describe step, whether it printed columns, found none or hit an SQL error. A
                // kounter of 0 also prints the no-column notice.
                if (kounter == 0)
                {
                    Util.println("\nNo column found in table or view \"" + myObject + "\"", s);
                }
                try
                {
                    if (rs3 != null)
                    {
                        rs3.close();
                    }
                    if (stmt3 != null)
                    {
                        stmt3.close();
                    }
                    if (rs2 != null)
                    {
                        rs2.close();
                    }
                }
                catch (SQLException ex)
                {
                        //unused
                }
                return kounter;
            } //from try
        }        
        // Reached only when neither any search-path entry nor the given schema passed the relation
        // check.
        return -1;
    }
    
    /**
     * Returns the session's search_path as a list of schema names with three catalog schemas
     * appended. On an SQL error the stack trace is printed and the list contains only public.
     */
    private String[] getSearchPath(Settings s)
    {
        String[] paths = null;
        ResultSet rs = null;
        try
        {            
            rs = commonStmt2.executeQuery("show search_path");
            if (rs.next())
            {
                String path = rs.getString(1);
                rs.close();
                // Commas split entries only outside quotes, and a single quote inside double
                // quotes does not toggle quoting, nor the reverse. For "$user", public the result
                // is s.userDB, public, pg_catalog, sys, dbo.
                boolean inSingleQuotes = false;
                boolean inDoubleQuotes = false;
                ArrayList ar = new ArrayList();
                String token = "";
                char[] cArray = path.toCharArray();
                for (int i = 0; i < cArray.length; i++)
                {
                    //not in double quotes
                    if (cArray[i] == '\'' && !inDoubleQuotes)
                    {
                        inSingleQuotes = !inSingleQuotes;
                    }
                    //not in single quotes
                    else if (cArray[i] == '\"' && !inSingleQuotes)
                    {
                        inDoubleQuotes = !inDoubleQuotes;
                    }
                    if (cArray[i] == ',' && !inSingleQuotes && !inDoubleQuotes)
                    {
                        token = token.trim();
                        // Quote characters stay in the token during the scan and are removed here,
                        // after trimming.
                        token = DBUtils.removeEscapeChar(token, '\'');
                        token = DBUtils.removeEscapeChar(token, '\"');
                        if (token.equalsIgnoreCase("$user"))
                        {
                            token = s.userDB;
                        }
                        ar.add(token);
                        token = "";
                    }
                    else
                    {
                        token += cArray[i];
                    }
                }
                // The last entry has no trailing comma and is added here; a blank remainder adds
                // nothing.
                if (token.trim().length() > 0)
                {
                    token = token.trim();
                    token = DBUtils.removeEscapeChar(token, '\'');
                    token = DBUtils.removeEscapeChar(token, '\"');
                    if (token.equalsIgnoreCase("$user"))
                    {
                        token = s.userDB;
                    }
                    ar.add(token);
                }
                //Adding catalogs
                ar.add("pg_catalog");
                // pg_catalog, sys and dbo are always searched after the user's own path entries.
                ar.add("sys");
                ar.add("dbo");
                paths = (String[]) ar.toArray(new String[0]);
            } //if (rs.next())
        }
        catch (SQLException ex)
        {            
            ex.printStackTrace();
            paths = new String[] {"public"};
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (SQLException ex)
                {
                    //unused
                }
            }
        }
        return paths;
    }
    
    /**
     * Looks up a synonym by name in PG_SYNONYM and returns its target schema and object, or null
     * when nothing matches or any exception occurs. A name wrapped in double quotes is matched
     * exactly once the quotes are removed; otherwise both sides are uppercased. Only the first
     * matching row is used.
     */
    private String[] getSynonymObject(String synName, String schemaName)
    {
        String[] obj = null;
        Statement stm = null;
        ResultSet rs = null;
        String query;
        boolean isCaseSensitive = false;
        if (synName.startsWith("\"") && synName.endsWith("\""))
        {
            synName = DBUtils.removeEscapeChar(synName, '\"');
            isCaseSensitive = true;
        }
        try
        {
            stm = conn.createStatement();
            query = "SELECT SYNOBJSCHEMA, SYNOBJNAME FROM PG_CATALOG.PG_SYNONYM ";
            if (isCaseSensitive)
            {
                query += "WHERE SYNNAME='" + synName + "'";
            }
            else
            {
                query += "WHERE UPPER(SYNNAME)='" + synName.toUpperCase() + "'";
            }
            // A given schema restricts SYNOBJSCHEMA, the schema of the target object, with its own
            // choice between exact and case-insensitive matching.
            if (schemaName != null)
            {
                isCaseSensitive = false;
                if (schemaName.startsWith("\"") && schemaName.endsWith("\""))
                {
                    schemaName = DBUtils.removeEscapeChar(schemaName, '\"');
                    isCaseSensitive = true;
                }
                if (isCaseSensitive)
                {
                    query += " AND SYNOBJSCHEMA='" + schemaName + "'";
                }
                else
                {
                    query += " AND UPPER(SYNOBJSCHEMA)='" + schemaName.toUpperCase() + "'";
                }
            }
            rs = stm.executeQuery(query);
            if (rs.next())
            {
                obj = new String[] {rs.getString(1), rs.getString(2)};
            } 
        } catch (Exception sqle)
        {
            //unused
        } finally
        {
            try
            {
                if (rs != null) {
                    rs.close();
                }
                if (stm != null) {
                    stm.close();
                }
            }
            catch (SQLException sqle)
            {
                //unused
            }
        }
        return obj;
    }
    
    /**
     * Lists routines named myObject, plus every routine of a package named myObject, each followed
     * by its parameters. Unlike describeTablesAndViews there is no existence check, so with no
     * schema every search-path entry is queried and kounter adds up the routines found in all of
     * them; an explicit schema means one pass.
     */
    private int describeProceduralLogic(String schemaName, String myObject, boolean isSchemaCaseSensitive, boolean isObjectCaseSensitive, Settings s)
    {
        boolean found = false;
        String mySchema = schemaName;
        String[] searchPath = getSearchPath(s);
        int index = 0;
        int kounter = 0;
        String userObjectSQL;
        
        while (!found && index < searchPath.length)
        {
            //only validate the existence of the object against the current search path position, if the schema is empty.
            if (schemaName == null)
            {
                mySchema = DBUtils.escapeSingleQuotes(searchPath[index]);
            }
            else
            {
                found = true;
            }
            index++;
            //Now, look in procedural logic layer
            userObjectSQL = "SELECT routine_schema AS schema, ' ' AS pkg, routine_name, case WHEN UPPER(data_type)='ARRAY' then UPPER(TYPE_UDT_NAME) ELSE UPPER(data_type) END as data_type \n"
                    + "  FROM information_schema.routines \n"
                    + " WHERE routine_schema NOT IN ( 'pg_catalog', 'information_schema', 'sys') \n"                    
                    + "   AND ((data_type is null AND routine_type = 'PROCEDURE') OR data_type <> 'trigger')  \n"
                    //package routines are handled by the second part of the query
                    + "   AND routine_schema not in (select pkgname from pg_catalog.edb_package) \n";
            // The first half of the UNION finds standalone routines outside the system schemas,
            // leaving out trigger functions and any routine whose schema is a package name, and
            // returns ' ' as the package column.
            if (isObjectCaseSensitive)
            {
                userObjectSQL += "   AND routine_name = '" + myObject + "' \n";
            }
            else
            {
                userObjectSQL += "   AND UPPER(routine_name) = '" + myObject.toUpperCase() + "' \n";
            }
            if (mySchema != null && mySchema.length() > 0)
            {
                if (isSchemaCaseSensitive)
                {
                    userObjectSQL += "   AND routine_schema = '" + mySchema + "' \n";
                }
                else
                {
                    userObjectSQL += "   AND UPPER(routine_schema) = '" + mySchema.toUpperCase() + "' \n";
                }
            }
            // The second half finds package members. It joins routine_schema to package names, so
            // matching routine_schema against myObject lists every routine in that package, and
            // n.nspname supplies the schema that owns the package.
            userObjectSQL += "UNION \n"
                    + "SELECT n.nspname AS schema, routine_schema as pkg, routine_name, case WHEN UPPER(data_type)='ARRAY' then UPPER(TYPE_UDT_NAME) ELSE UPPER(data_type) END as data_type \n"
                    + "  FROM information_schema.routines r, pg_catalog.edb_package p,  \n"
                    + "       pg_catalog.pg_namespace n \n"
                    + " WHERE r.routine_schema = p.pkgname \n"
                    + "   AND p.pkgnamespace = n.oid \n"
                    + "   AND n.nspparent = 0 \n";            
            if (isObjectCaseSensitive)
            {
                userObjectSQL += "   AND routine_schema = '" + myObject + "' \n";
            }
            else
            {
                userObjectSQL += "   AND UPPER(routine_schema) = '" + myObject.toUpperCase() + "' \n";
            }
            if (mySchema != null && mySchema.length() > 0)
            {
                if (isSchemaCaseSensitive)
                {
                    userObjectSQL += "   AND n.nspname = '" + mySchema + "' \n";
                }
                else
                {
                    userObjectSQL += "   AND UPPER(n.nspname) = '" + mySchema.toUpperCase() + "' \n";
                }
            }
            // Rows come ordered by schema, then package, then routine name.
            userObjectSQL += "ORDER BY 1, 2, 3";
            //Suppress feedback while describing
            String currentFeedbackState = s.feedback;
            s.feedback = "OFF";
        
            ResultSet rs2 = null;
            try
            {
                commonStmt2.execute(userObjectSQL);
                rs2 = commonStmt2.getResultSet();
                while (rs2.next())
                {
                    kounter++;
                    String schema = rs2.getString(1);
                    String pkg = rs2.getString(2);
                    String routine = rs2.getString(3);
                    String dataType = rs2.getString(4);
                    // A null or VOID type shows the routine as a procedure. Any other type shows
                    // it as a function, with the return type passed through the same rewrites as
                    // table columns plus TIMESTAMP WITHOUT TIME ZONE shortened to TIMESTAMP.
                    if (dataType != null)
                    {
                        dataType = dataType.toUpperCase();
                    }
                    String qualifier = schema;
                    // The blank package column from the first query trims to empty, so standalone
                    // routines are qualified by their schema and package members by their package.
                    if (pkg.trim().length() > 0)
                    {
                        qualifier = pkg;
                    }
                    Util.println("", s);
                    if (dataType != null && !dataType.equals("VOID"))
                    {
                        //EDB: Replaced PostgreSQL data type TIMESTAMP WITHOUT TIME ZONE with Oracle's TIMESTAMP
                        dataType = dataType.replaceAll("TIMESTAMP WITHOUT TIME ZONE", "TIMESTAMP");
                        dataType = dataType.replaceAll("NUMERIC", "NUMBER"); //PostgreSQL NUMERIC vs. NUMBER
                        dataType = dataType.replaceAll("CHARACTER VARYING", "VARCHAR2");
                        dataType = dataType.replaceAll("CHARACTER", "CHAR");
                        dataType = dataType.replaceAll("BYTEA", "BLOB");
                        dataType = dataType.replaceAll("TEXT", "CLOB");
                        dataType = dataType.replaceAll("BPCHAR", "CHAR(1)");
                        dataType = dataType.replaceAll("INT2", "SMALLINT");
                        dataType = dataType.replaceAll("INT8", "BIGINT");
                        dataType = dataType.replaceAll("INT4", "INTEGER");
                        if (dataType.startsWith("_")) //array types
                        {
                            dataType = dataType.substring(1) + "[]";
                        }

                        Util.println("FUNCTION " + routine.toUpperCase() + " RETURNS " + dataType, s);
                    } //if (dataType != null && !dataType.equals("VOID"))
                    else
                    {
                        Util.println("PROCEDURE " + routine.toUpperCase(), s);
                    }
                    // For package members, the owning schema is passed as packageSchema so
                    // showParameters can find the package namespace under it; standalone routines
                    // pass null.
                    if (pkg.trim().length() > 0)
                    {
                        showParameters(DBUtils.escapeSingleQuotes(qualifier), DBUtils.escapeSingleQuotes(routine), schema, s);
                    }
                    else
                    {
                        showParameters(DBUtils.escapeSingleQuotes(qualifier), DBUtils.escapeSingleQuotes(routine), null, s);
                    }
                } //while (rs2.next())
            }
            catch (SQLException se)
            {                
                implicitRollback();
                System.out.println(se.getMessage());
                System.out.println("ERROR: Unexpected SQL Error.");
            }
            finally
            {
                // Feedback is restored after every search-path pass, while kounter keeps growing
                // across passes.
                s.feedback = currentFeedbackState;
                try
                {
                    if (rs2 != null)
                    {
                        rs2.close();
                    }
                }
                catch (SQLException ex)
                {
                        //unused
                }
            }
        } //while (!found && index < searchPath.length)                        
        return kounter;
    }

    /**
     * Turns one stored default expression into text with the server's pg_get_expr, using pg_proc
     * as the relation. null, "-" and {NONDEFVALNODE} mean no default and give an empty string. An
     * SQL error is printed to standard error and also gives an empty string, which showParameters
     * reads as no default.
     */
    private String getDefaultValue(String defValExpr)
    {
        if (defValExpr == null || defValExpr.equals("-") || defValExpr.trim().equals("{NONDEFVALNODE}"))
        {
            return "";
        }
        String sql = "select pg_get_expr('" + defValExpr + "', (select oid from pg_class where relname='pg_proc'))";
        String defVal = "";
        Statement stm =null;
        ResultSet rs = null;
        try
        {
            stm= conn.createStatement();
            rs = stm.executeQuery(sql);            
            if (rs.next())
            {
                defVal =rs.getString(1);
            }
        } catch (SQLException sqle)
        {
            System.err.println("Error: " + sqle.getMessage());
        } finally
        {
            try
            {
                if (rs != null) {
                    rs.close();
                }
                if (stm != null) {
                    stm.close();
                }
            } catch (SQLException e)
            {
                //ignore
            }
        }
        return defVal;
    }

    /**
     * Prints the argument table for one routine. specificSchema is the schema or, for package
     * members, the package name. packageSchema, when set, names the schema whose namespace is the
     * parent of that package's namespace.
     */
    private void showParameters(String specificSchema, String specificName, String packageSchema, Settings s)
    {
        boolean is84 = false;
        try
        {
            // Any failure while checking the server version leaves is84 false, which selects the
            // proargdefvals path.
            is84 = DBUtils.isEDB84OrGreater(conn);
        }
        catch (Exception e)
        {
            //ignore
        }
        // On older servers proargdefvals supplies per-argument defaults. From 8.4 on, the column
        // is replaced by NULL and the defaults come from getDefaultValuesFor84 instead.
        String colName = "proargdefvals";
        if (is84)
        {
            colName = "NULL";
        }
            // information_schema.parameters names each routine as name_oid, so joining
            // specific_name to the name plus '_' plus proc.oid ties every parameter row to its
            // pg_proc entry. Rows sort by routine oid and then position, so overloaded routines
            // print one after another.
            String sqlParms = "SELECT DISTINCT parameter_name, \n" +
                              "       case WHEN UPPER(data_type)='ARRAY' then UPPER(UDT_NAME) ELSE UPPER(data_type) END as data_type, parameter_mode, "+colName+", proc.oid as pro_oid, ordinal_position \n" +
                              "  FROM information_schema.parameters, pg_proc proc \n" +
                              " WHERE specific_schema = '" + specificSchema + "' \n" +
                              "   AND specific_name = '" + specificName + "_'||proc.oid \n"+
                              "   AND proc.proname='"+specificName+"'  \n"+
                              "   AND proc.pronamespace=       (select oid from pg_namespace where nspname='"+specificSchema+"'       AND nspparent="+((packageSchema==null) ? "0" : "(select oid from pg_namespace where nspname='"+packageSchema+"')" )+"       )  \n"+
                              "ORDER BY pro_oid, ordinal_position";
        int typeLength = 23;
        int nameLength = 30;
        // Above 71 characters, the type column gets 43 percent of lineSize minus 14. For lineSize
        // 80, typeLength is (66 * 43) / 100 = 28 and nameLength is 80 - 28 - 14 = 38; narrower
        // lines keep 23 and 30.
        if (s.lineSize > 71)
        {
            typeLength = ((s.lineSize - 14) * 43) / 100;
            nameLength = s.lineSize - typeLength - 14;
        } //if (s.lineSize > 71)
        Statement s2 = null;
        ResultSet rs3 = null;
        try
        {
            s2 = conn.createStatement();
            s2.execute(sqlParms);
            rs3 = s2.getResultSet();
            int colCount = -1;
            // The header prints once, before the first parameter row; a routine without parameters
            // prints no table.
            if (rs3.next())
            {
                try
                {
                    PrintUtils.printRow(new Column[] {new Column("Argument Name", nameLength, ""), new Column("Type", typeLength, ""), new Column("In/Out", 6, ""), new Column("Default?", 8, "")}, s, " ");
                    Util.println("", s);
                    PrintUtils.printRow(new Column[] {new Column(Util.padRight("", '-', nameLength), nameLength, ""), new Column(Util.padRight("", '-', typeLength), typeLength, ""), new Column(Util.padRight("", '-', 6), 6, ""), new Column(Util.padRight("", '-', 8), 8, "")}, s, " ");
                    Util.println("", s);
                }
                catch (InternalException e)
                {
                    //unused
                }
                do
                {
                    // ordinal_position is 1-based while the defaults arrays are 0-based, so
                    // parameter 2 reads defvals[1].
                    colCount = rs3.getInt("ordinal_position") - 1;

                        String[] defvals = null;
                        if (!is84)
                        {
                            // On older servers column 4 is an SQL array of stored expressions,
                            // each later rendered through getDefaultValue; a null array means no
                            // defaults.
                            defvals = rs3.getArray(4)==null?null:(String[]) rs3.getArray(4).getArray();
                        }
                        else
                        {
                            // On 8.4 and later, the defaults are fetched again for every parameter
                            // row, using the routine's oid.
                            defvals = getDefaultValuesFor84(rs3.getString("pro_oid"));
                        }
                    String isDefault = "";
                    // A parameter beyond the end of the defaults array, or one whose entry is
                    // empty or "-", is shown without DEFAULT.
                    if (defvals != null && defvals.length > colCount)
                    {
                        if (is84)
                        {
                            isDefault = (defvals[colCount].length() > 0  && !"-".equals(defvals[colCount])) ? "DEFAULT" : "";
                        }
                        else
                        {
                            isDefault = (getDefaultValue(defvals[colCount]).length() > 0 ? "DEFAULT" : "");
                        }
                    }
                    // Unnamed parameters print with an empty name.
                    String parameterName = rs3.getString(1) == null ? "" : rs3.getString(1).toUpperCase();
                    String dataType = rs3.getString(2).toUpperCase();
                    dataType = dataType.replaceAll("TIMESTAMP WITHOUT TIME ZONE", "TIMESTAMP");
                    dataType = dataType.replaceAll("NUMERIC", "NUMBER"); //PostgreSQL NUMERIC vs. NUMBER
                    dataType = dataType.replaceAll("CHARACTER VARYING", "VARCHAR2");
                    dataType = dataType.replaceAll("CHARACTER", "CHAR");
                    dataType = dataType.replaceAll("BYTEA", "BLOB");
                    dataType = dataType.replaceAll("TEXT", "CLOB");
                    dataType = dataType.replaceAll("BPCHAR", "CHAR(1)");
                    dataType = dataType.replaceAll("INT2", "SMALLINT");
                    dataType = dataType.replaceAll("INT8", "BIGINT");
                    dataType = dataType.replaceAll("INT4", "INTEGER");
                    if (dataType.startsWith("_")) //array types
                    {
                        dataType = dataType.substring(1) + "[]";
                    }
                    String parameterMode = rs3.getString(3).toUpperCase();
                    // INOUT is shown as IN/OUT; IN and OUT print unchanged.
                    parameterMode = parameterMode.replaceAll("INOUT", "IN/OUT");
                    try
                    {
                        PrintUtils.printRow(new Column[] {new Column(parameterName, nameLength, "WRAPPED"), new Column(dataType, typeLength, ""), new Column(parameterMode, 6, ""), new Column(isDefault, 8, "")}, s, " ");
                        Util.println("", s);
                    }
                    catch (InternalException e)
                    {
                        //unused
                    }
                }
                while (rs3.next());
            } //if (rs3.next())
        }
        catch (SQLException se)
        {
            implicitRollback();
            System.out.println(se.getMessage());
            System.out.println("ERROR: Unexpected SQL Error.");
        }
        finally
        {
            try
            {
                if (rs3 != null)
                {
                    rs3.close();
                }
                if (s2 != null)
                {
                    s2.close();
                }
            }
            catch (SQLException ex)
            {
                    //unused
            }
        }
    }

    /**
     * Builds String array from Comma Separated Values
     * 
     * @param csvValues CSV to be converted
     * @return Converted String array
     */
    private String[] createStringArray(String csvValues)
    {
        //Split individual items
        String[] defArray = DBUtils.split(csvValues, new char[]{','}, '\'', false);
        
        //Remove hyphens, if any
        for(int i=0; i < defArray.length; i++) {
            // Items were split on commas outside single quotes, so a quoted default such as 'a,b'
            // stays whole.
            String item = defArray[i];
            // A lone hyphen marks a missing default and becomes an empty string, which
            // showParameters treats as no default.
            if(item != null && item.trim().equals("-")) {
                defArray[i] = "";
            }                
        }
        
        //Return array
        return defArray;
    }
    
    /**
     * Get default values for 8.4 onwards
     * 
     * @param oid Object id
     * @return String array containing default values
     */
    private String[] getDefaultValuesFor84(String oid)
    {
        // pg_get_expr renders all of the routine's stored defaults as one comma-separated list,
        // and pronargs gives the total argument count.
        String sql = "select pg_get_expr(proargdefaults, (select oid from pg_class where relname='pg_proc')), pronargs from pg_proc where oid=" + oid;
        Statement stmt = null;
        String[] strParams = null;
        
        try
        {
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(sql);            
            if (rs.next())
            {
                String strDefExpr = rs.getString(1);
                // A null or blank defaults text leaves strParams null, meaning no argument has a
                // default.
                if (strDefExpr != null && strDefExpr.trim().length() > 0)
                {
                    strParams = createStringArray(rs.getString(1));
                }
                int count = rs.getInt(2);
                // Defaults are aligned to the end of the argument list, with empty entries in
                // front. For pronargs 3 and defaults "10", offset is 2 and the result is {"", "",
                // "10"}, so only the third argument shows DEFAULT. An array that is not shorter
                // than pronargs is kept as it is.
                if (strParams != null && strParams.length < count)
                {
                    String[] newArray = new String[count];
                    Arrays.fill(newArray, "");
                    int offset = count - strParams.length;
                    for (int i = offset; i < count; i++)
                    {
                        newArray[i] = strParams[i - offset];
                    }
                    //Assign local string array to here
                    strParams = newArray;
                }
            }
        
        } catch (SQLException exp)
        {
            // Errors only print a warning; the method then returns whatever was built, null if the
            // failure came before any defaults were read.
            System.err.println("WARNING: Internal error. " + exp.getMessage());            
        } finally
        {
            try
            {
                stmt.close();
            } catch (Exception e)
            {
                //ignore
            }
        }
        return strParams;
    }
    
    /**
     * Builds the per-object column query used by describeTablesAndViews. It returns name,
     * nullability, type (the udt name for arrays and user-defined types), length, precision, scale
     * and datetime precision, ordered by column position; the describe loop reads these by index 1
     * to 7.
     */
    private StringBuffer getDescribeSQL(String schemaName, String objectName, boolean isSchemaCaseSensitive, boolean isObjectCaseSensitive)
    {
        //Find the columns of the table or view
        StringBuffer sb = new StringBuffer("SELECT column_name, is_nullable, case WHEN UPPER(data_type)='ARRAY' OR UPPER(data_type)='USER-DEFINED' then UPPER(UDT_NAME) ELSE UPPER(data_type) END as data_type, character_maximum_length, \n       numeric_precision, numeric_scale, datetime_precision \n  FROM information_schema.columns \n");
        if (isSchemaCaseSensitive)
        {
            sb.append(" WHERE table_schema = '" + schemaName + "' \n");
        }
        else
        {
            sb.append(" WHERE UPPER(table_schema) = '" + schemaName.toUpperCase() + "' \n");
        }
        if (isObjectCaseSensitive)
        {
            sb.append("   AND table_name   = '" + objectName + "'");
        }
        else
        {
            sb.append("   AND UPPER(table_name)   = '" + objectName.toUpperCase() + "'");        
        }
        sb.append(" ORDER BY ORDINAL_POSITION");
        return sb;
    }
    
    @Override
    public String getAlterUserSQL(String userName, String password)
    {
        // The password goes into an E'' literal, where backslashes are escapes, so
        // escapeStringLiteral doubles both backslashes and single quotes: it's becomes it''s and
        // a\b becomes a\\b.
        return "ALTER USER " + quoteUserName(userName) + " WITH PASSWORD E'" + escapeStringLiteral(password) + "'";
    }

    private static String quoteUserName(String userName)
    {
        // A plain identifier (a letter or underscore, then letters, digits, _ or $) or a name
        // already in double quotes with doubled inner quotes is used as it is. Any other name is
        // wrapped in double quotes with its inner quotes doubled, so my user becomes "my user".
        if (userName == null || userName.matches("[\\p{L}_][\\p{L}\\p{N}_$]*")
                || userName.matches("\"([^\"]|\"\")+\""))
        {
            return userName;
        }
        return "\"" + userName.replace("\"", "\"\"") + "\"";
    }

    private static String escapeStringLiteral(String value)
    {
        if (value == null)
        {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServerVarSQL(String varName)
    {        
        // varName is matched as a substring: mem lists every setting whose name contains mem,
        // sorted by name.
        return "SELECT name, setting as value " +
               "  FROM pg_settings " +
               " WHERE name like '%" + varName + "%' " +
               " ORDER BY 1 ";
    }
    
    @Override
    public void silentCommit()
    {
        try
        {
            // With JDBC autocommit on there is nothing pending, so neither the counter nor the
            // status list is touched.
            if (conn.getAutoCommit())
            {
                //Each statement was committed as it ran
                return;
            }
            // After a commit the DML counter restarts and the most recent recorded status is
            // dropped from statusMessages.
            conn.commit();
            stmtDmlCounter = 0;
            if (statusMessages.size() > 0)
            {
                statusMessages.remove(statusMessages.size() - 1);
            }
        }
        catch (SQLException sqle)
        {
            System.out.println(sqle.getMessage());
        }
        catch (Exception ex)
        {
                //unused
        }
    }

    //Rollback unless statement level transactions are on
    @Override
    public void implicitRollback()
    {
        // getStmtLevelTX reports off when the setting cannot be read, so in that case a rollback
        // happens.
        String stmtLevelTX = getStmtLevelTX();

        // on or true in any case keeps the transaction; every other value rolls back silently.
        if (!stmtLevelTX.equalsIgnoreCase("ON") && !stmtLevelTX.equalsIgnoreCase("TRUE"))
        {
            silentRollback();
        }
    }

    @Override
    public void silentRollback()
    {
        try
        {
            // Errors from rollback are discarded; on success the counter and the last status are
            // reset as in silentCommit.
            conn.rollback();
            stmtDmlCounter = 0;
            if (statusMessages.size() > 0)
            {
                statusMessages.remove(statusMessages.size() - 1);
            }
        }
        catch (SQLException sqle)
        {
                //unused
        }
        catch (Exception ex)
        {
                //unused
        }
    } //public void silentRollback()

    @Override
    public String getDefaultDBPort()
    {
        return DEFAULT_DB_PORT;
    }
    
    @Override
    public String getDefaultDBName()
    {
        return DEFAULT_DB_NAME;
    }
    
        /**
         * Reads edb_stmt_level_tx from pg_settings on a fresh statement, defaulting to off when no
         * row comes back or any exception occurs.
         */
        private String getStmtLevelTX()
    {
            Statement st = null;
            String edb_stmt_level_tx = "off";
            try
            {
                st = conn.createStatement();
                ResultSet rs = st.executeQuery("select setting from pg_settings where name='edb_stmt_level_tx'");
                if(rs.next())
                {
                    edb_stmt_level_tx = rs.getString(1);
                }
            }
            catch(Exception e)
            {
                
            }
            finally 
            {
                if(st != null)
                {
                    try {
                        st.close();
                    } catch (SQLException ex) { }
                }
            }
            
            return edb_stmt_level_tx;
    }

    @Override
    public boolean isStandardConformingStrings() throws SQLException {
        // True only for the value on, in any case; a null from readGUC, because no statement
        // exists yet or no row came back, gives false.
        final String standardConformingStrings = readGUC("standard_conforming_strings");
        return standardConformingStrings != null && "on".equalsIgnoreCase(standardConformingStrings);
    }

    private String readGUC(final String gucName) throws SQLException {
        // commonStmt exists only after a connection has been created; before that, nothing is
        // read.
        if(null == commonStmt) {
            return null; // we haven't got a database connection to read the GUC.
        }
        ResultSet rs = null;
        try {
            String query = "SHOW " + gucName + ";";
            // SHOW returns the value in the first column of a single row. The result set is closed
            // in finally, while SQL errors propagate to the caller.
            rs = commonStmt.executeQuery(query);
            if(rs.next()) {
                return rs.getString(1);
            } else {
                return null;
            }
        } finally {
            if(null != rs){
                rs.close();
            }
        }
    }

	/**
	 * Returns the first of the two driver statement classes that can be loaded; execute uses it to
	 * reach execute(String) through reflection.
	 */
	public static Class getStatementClass() throws ClassNotFoundException {
		//select driver class heuristically
		return findClass(
			"com.drararix.jdbc.PgStatement",
			"com.drararix.jdbc2.AbstractJdbc2Statement");
	}

	public static Class findClass(String className1, String className2) throws ClassNotFoundException {
		//try the first class, fall back to the second one
		Class klass;
		try {
			// Classes are loaded with this class's loader and without running their static
			// initialisers. If the second name is also missing, its ClassNotFoundException reaches
			// the caller.
			klass = Class.forName(className1, false, EDBDBHandler.class
					.getClassLoader());
		} catch(ClassNotFoundException ex) {				
			klass = Class.forName(className2, false, EDBDBHandler.class
				.getClassLoader());
		}
		return klass;
	}

	/**
	 * Applies only when the client's autocommit setting is OFF; it then asks the driver to fetch
	 * 1000 rows at a time on commonStmt. A failure is printed and otherwise ignored.
	 */
	public void setFetchSize(Settings settings) {
		// Set fetch size only if autocommit mode is off
		
		if(null != commonStmt && "OFF".equalsIgnoreCase(settings.autocommit)) {
			try {
					commonStmt.setFetchSize(1000);
					
			} catch (SQLException e) {
				System.out.println("ERROR: Failed to set fetch size. Reason: "+ e.getMessage());
			}
		}
	}

    @Override
    public Connection createConnection(String[] hosts, String[] ports, String dbName, String userName, String password,
            String urlOptions) throws ClassNotFoundException, SQLException, InternalException {
        // Multi-host form: createEDBConnection pairs hosts and ports by index in the URL it
        // builds.
        return createEDBConnection(hosts, ports, dbName, userName, password, urlOptions);
    }

    private boolean isTargetServerTypeContains(String optionValue) {
        // Relies on TARGET_SERVER_TYPE having been sorted by the static block.
        return Arrays.binarySearch(TARGET_SERVER_TYPE, optionValue) >= 0; 
    }

    @Override
    public String[] readDatabaseServerHostPort() {
        // Returns null when the query fails or returns no row; otherwise a two-element array whose
        // entries stay null where the server returned null.
        String[] dbServerHostPort = null;
        // try-with-resources closes the statement, and with it its result set, on both the success
        // and the error path.
        try (Statement st = conn.createStatement();){
            ResultSet rs = st.executeQuery(EDBDBHandler.SELECT_SERVER_HOST_PORT);
            if (rs.next()) {
                dbServerHostPort = new String[2];
                String host = rs.getString(1);
                if(host != null) {
                    dbServerHostPort[0] = host;
                }
                String port = rs.getString(2);
                if(port != null) {
                    dbServerHostPort[1] = port;
                }
            }
        } catch (SQLException sqle) {
            System.err.println("Error: " + sqle.getMessage());            
        }
        return dbServerHostPort;
    }
}
