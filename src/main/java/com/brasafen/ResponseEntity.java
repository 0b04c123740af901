package com.brasafen;

/**
 * An m-send-conf (0x81): the MMSC's answer to an m-send-req.
 */
public class ResponseEntity extends BaseEntity {
    ResponseEntity(PduHeaders headers) {
        super(headers);
    }

    /** X-Mms-Response-Status (0x92); 0x80 is Ok. */
    public int getResponseStatus() {
        return headers.getIntHeader(146);
    }
}
