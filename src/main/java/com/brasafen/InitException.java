package com.brasafen;

/**
 * Thrown by NativeHandle.setOctetHeader for an octet value its field does not allow.
 */
public class InitException extends Exception {
    public InitException(String message) {
        super(message);
    }
}
