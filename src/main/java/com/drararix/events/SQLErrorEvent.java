/*
 * Holds the WHENEVER SQLERROR choice as plain fields with getters and setters and no logic of its
 * own. It stores the action, a COMMIT, ROLLBACK or NONE parameter for each of the two actions, the
 * exit code and two flags.
 */
package com.drararix.events;

/**
 * What WHENEVER SQLERROR asks for when a statement fails. A new event means CONTINUE NONE.
 */
public class SQLErrorEvent {

    public enum ACTION_TYPE {CONTINUE, EXIT};

    public enum PARAMETER_TYPES {COMMIT, ROLLBACK, NONE};

    private ACTION_TYPE action                 = ACTION_TYPE.CONTINUE;
    /**
     * Continue and exit each keep their own parameter, so setting one leaves the other as it was.
     */
    private PARAMETER_TYPES continueParameter  = PARAMETER_TYPES.NONE;
    private PARAMETER_TYPES exitParameter      = PARAMETER_TYPES.NONE;
    /**
     * Stays 0 until it is set, and no range is checked here.
     */
    private int exitCode                       = 0;
    private boolean exitSQLCode                = false;
    /**
     * This class only stores the flag and never reads it itself.
     */
    private boolean hasSetupError              = false;

    public ACTION_TYPE getAction() {
        return action;
    }

    public void setAction(ACTION_TYPE action) {
        this.action = action;
    }

    public PARAMETER_TYPES getContinueParameter() {
        return continueParameter;
    }

    public void setContinueParameter(PARAMETER_TYPES continueParameter) {
        this.continueParameter = continueParameter;
    }

    public PARAMETER_TYPES getExitParameter() {
        return exitParameter;
    }

    public void setExitParameter(PARAMETER_TYPES exitParameter) {
        this.exitParameter = exitParameter;
    }

    public int getExitCode() {
        return exitCode;
    }

    public void setExitCode(int exitCode) {
        this.exitCode = exitCode;
    }

    public boolean isExitSQLCode() {
        return exitSQLCode;
    }

    public void setExitSQLCode(boolean exitSQLCode) {
        this.exitSQLCode = exitSQLCode;
    }

    public boolean isHasSetupError() {
        return hasSetupError;
    }

    public void setHasSetupError(boolean hasSetupError) {
        this.hasSetupError = hasSetupError;
    }
}
