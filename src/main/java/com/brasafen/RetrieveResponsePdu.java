package com.brasafen;

/**
 * Its constructor is package-private, so it can only be built inside this package, from a
 * PduHeaders.
 */
public class RetrieveResponsePdu extends BaseEntity {
	RetrieveResponsePdu(PduHeaders headers){
		super(headers);
	}
}
