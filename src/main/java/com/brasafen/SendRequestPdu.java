package com.brasafen;

/**
 * Its constructor is package-private, so it can only be built inside this package, from a
 * NativeHandle.
 */
public class SendRequestPdu extends BaseEntity {
	SendRequestPdu(NativeHandle handle){
		super(handle);
	}
}
