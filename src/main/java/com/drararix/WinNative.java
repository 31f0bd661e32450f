package com.drararix;

/**
 * Clears a Windows console; CLEAR SCREEN calls it only on Windows.
 */
public class WinNative {

    public static void cls() {
        try {
            new ProcessBuilder("cmd", "/c", "cls").inheritIO().start().waitFor();
        } catch (Exception e) {
            // nothing to clear
        }
    }
}
