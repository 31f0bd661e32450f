/*
 * Runs a HOST command through cmd /c on Windows or sh -c elsewhere and prints its output lines,
 * with errors merged in, as they arrive.
 */
package com.drararix;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Runs a HOST command through the shell and prints its output.
 */
public class HostExec {

    public static void hostExec(String command, Settings s) {
        boolean isWindows = System.getProperty("os.name").startsWith("Windows");
        ProcessBuilder pb = isWindows ? new ProcessBuilder("cmd", "/c", command) : new ProcessBuilder("sh", "-c", command);
        pb.redirectErrorStream(true);
        try {
            Process p = pb.start();
            // Closing the child's input means a command that reads stdin sees end of input at once
            // instead of waiting.
            p.getOutputStream().close();
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = out.readLine()) != null) {
                Util.println(line, s);
            }
            p.waitFor();
        } catch (Exception e) {
            Util.println("ERROR: " + e.getMessage(), s);
        }
    }
}
