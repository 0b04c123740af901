package com.brasafen;

/**
 * Thrown by PduHeaders.setOctetHeader for an octet value its field does not allow.
 */
public class InvalidHeaderValueException extends Exception {
    public InvalidHeaderValueException(String message) {
        super(message);
    }
}
