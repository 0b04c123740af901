package com.brasafen;

/**
 * Its constructor is package-private, so it can only be built inside this package, from a
 * PduHeaders.
 */
public class SendRequestPdu extends BaseEntity {
	SendRequestPdu(PduHeaders headers){
		super(headers);
	}

	/** A new m-send-req (0x80) of MMS version 1.2. */
	public SendRequestPdu() {
		super(new PduHeaders());
		try {
			headers.setOctetHeader(0x80, 140);
			headers.setOctetHeader(0x12, 141);
		} catch (InvalidHeaderValueException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setFrom(EncodedStringValue from) {
		headers.setHeaderValue(from, 137);
	}

	public void setTo(EncodedStringValue[] to) {
		headers.setHeaderValues(to, 151);
	}

	public void setTransactionId(byte[] transactionId) {
		headers.setBytesHeader(transactionId, 152);
	}

	public void setSubject(EncodedStringValue subject) {
		headers.setHeaderValue(subject, 150);
	}

	/** @param date seconds since the epoch */
	public void setDate(long date) {
		headers.setLongHeader(date, 133);
	}

	public void setContentType(byte[] contentType) {
		headers.setBytesHeader(contentType, 132);
	}
}
