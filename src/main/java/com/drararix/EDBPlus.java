package com.drararix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import jline.UnsupportedTerminal;
import jline.console.ConsoleReader;

/**
 * The start: edbplus [-S[ILENT]] [login | /NOLOG] [@script [args]]
 */
public class EDBPlus {

    public static ConsoleReader in          = null;
    static boolean isTerminal               = false;
    static Settings sessionSettings         = null;

    public static void main(String[] args) throws IOException {
        sessionSettings = new Settings();
        String login = null;
        StringBuilder script = new StringBuilder();
        for (String arg : args) {
            if (script.length() > 0 || arg.startsWith("@")) {
                // an argument holding white space stays one, quoted as at the prompt
                script.append(arg.matches("(?s).*\\s.*") ? arg.replaceFirst("(?s)^(@*)(.*)$", "$1\"$2\"") : arg).append(' ');
            } else if (arg.equalsIgnoreCase("-S") || arg.equalsIgnoreCase("-SILENT")) {
                sessionSettings.silent = true;
            } else if (login == null) {
                login = arg;
            }
        }

        isTerminal = System.console() != null;
        if (isTerminal) {
            in = new ConsoleReader(System.in, System.out);
            // Ctrl-C reaches the reader as character 3, so a running statement can be cancelled.
            in.getTerminal().disableInterruptCharacter();
        } else {
            in = new ConsoleReader(System.in, System.out, new UnsupportedTerminal());
        }
        // "!" in SQL is not a history event.
        in.setExpandEvents(false);

        if (!sessionSettings.silent) {
            Util.println("edbplus: console SQL client. Type HELP for help.", sessionSettings);
        }
        if (login != null && !login.equalsIgnoreCase("/NOLOG")) {
            sessionSettings.connectDB(login);
        }

        ProcessInput processInput = new ProcessInput();
        if (script.length() > 0) {
            processInput.startCommand(script.toString(), sessionSettings);
        }
        processInput.inputLooper(new BufferedReader(new ConsoleLines()), sessionSettings, true);
        sessionSettings.disconnectDB();
        System.exit(Settings.SUCCESS);
    }

    // Hands on the console's lines one at a time, so nothing is read ahead of the line asked for.
    static class ConsoleLines extends Reader {

        private String line = "";
        private int pos = 0;

        @Override
        public int read(char[] buf, int off, int len) throws IOException {
            if (pos >= line.length()) {
                String next = in.readLine("");
                if (next == null) {
                    return -1;
                }
                line = next + "\n";
                pos = 0;
            }
            int n = Math.min(len, line.length() - pos);
            line.getChars(pos, pos + n, buf, off);
            pos += n;
            return n;
        }

        @Override
        public void close() {
        }
    }
}
