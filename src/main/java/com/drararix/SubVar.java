package com.drararix;

/**
 * A substitution variable set by DEFINE, ACCEPT or a script argument.
 */
public class SubVar {

    String varName  = "";
    String varValue = "";
}
