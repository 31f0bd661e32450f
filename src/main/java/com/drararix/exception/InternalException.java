package com.drararix.exception;

/**
 * An error raised by the client itself, printed as "EDB-nnnn: message". Unchecked: the DESCRIBE
 * printing catches it where its own calls declare nothing.
 */
public class InternalException extends RuntimeException {

    private int errorCode = 0;

    public InternalException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
