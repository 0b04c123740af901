package com.brasafen;

/**
 * Its constructor is package-private, so it can only be built inside this package, from a
 * NativeHandle.
 */
public class SendRequestPdu extends BaseEntity {
	SendRequestPdu(NativeHandle handle){
		super(handle);
	}

	/** A new m-send-req (0x80) of MMS version 1.2. */
	public SendRequestPdu() {
		super(new NativeHandle());
		try {
			handle.setOctetHeader(0x80, 140);
			handle.setOctetHeader(0x12, 141);
		} catch (InitException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setFrom(Buffer from) {
		handle.setHeaderValue(from, 137);
	}

	public void setTo(Buffer[] to) {
		handle.setHeaderValues(to, 151);
	}

	public void setTransactionId(byte[] transactionId) {
		handle.setBytesHeader(transactionId, 152);
	}

	public void setSubject(Buffer subject) {
		handle.setHeaderValue(subject, 150);
	}

	/** @param date seconds since the epoch */
	public void setDate(long date) {
		handle.setLongHeader(date, 133);
	}

	public void setContentType(byte[] contentType) {
		handle.setBytesHeader(contentType, 132);
	}
}
