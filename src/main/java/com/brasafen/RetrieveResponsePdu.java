package com.brasafen;

/**
 * Its constructor is package-private, so it can only be built inside this package, from a
 * NativeHandle.
 */
public class RetrieveResponsePdu extends BaseEntity {
	RetrieveResponsePdu(NativeHandle handle){
		super(handle);
	}
}
