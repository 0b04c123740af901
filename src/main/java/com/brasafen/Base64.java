package com.brasafen;

/**
 * Decodes the standard alphabet ('+' and '/') with '=' padding.
 */
public class Base64 {
	
	/**
	 * Entries of -1 mark bytes outside the alphabet. Only indices 0 to 127 are ever looked up,
	 * because negative bytes are filtered first.
	 */
	private static byte[] decodeTable = new byte[0xff];
	static {
		for(int i = 0;i < decodeTable.length;i++) {
			decodeTable[i] = -1;
		}
		for(int i = 'Z';i >= 'A';i--) {
			decodeTable[i] = (byte)(i - 'A');
		}
		for(int i = 'z';i >= 'a';i--) {
			decodeTable[i] = (byte)(i - 'a' + 26);
		}
		for(int i = '9';i >= '0';i--) {
			decodeTable[i] = (byte)(i - '0' + 52);
		}
		
		decodeTable['+'] = 62;
		decodeTable['/'] = 63;
	}
	
	/**
	 * decode a base64 byte array 
	 * Assumptions:
	 * 1.每四个有效的字符为一组进行解码，除去末尾的'='，长度一定为4的倍数;
	 * 2. if the last group doesn't have four bytes,'=' shall be appended,
	 * once= appears, the rest bytes shall also be '=';
	 * @param src The encoded byte array.
	 * @return The result array;
	 * 
	 */
	public static byte[] decode(byte[] src) {
		// Line breaks and other non-alphabet bytes are dropped first, so groups of four line up.
		src = stripNonBase64(src);
		
		// Fewer than four characters make no whole group, so nothing decodes.
		if(src.length < 4) {
			return new byte[0];
		}
		
		// A trailing group shorter than four characters is ignored, and not counted below.
		int groups = src.length / 4;
		//Length of the whole groups without the trailing '=' padding.
		int end = groups * 4;
		// Input made only of '=' decodes to an empty array.
		while(src[end - 1] == '=') {
			if(--end == 0) {
				return new byte[0];
			}
		}
		//Length of result array
		int result = end - groups;
		byte [] dst = new byte[result];
		int dstIndex = 0;
		byte srcByte0,srcByte1,srcByte2,srcByte3;
		byte dstByte0,dstByte1,dstByte2,dstByte3;
		int k = 0;
		for(int i = 0;i < groups;i++) {
			srcByte0 = src[k];
			srcByte1 = src[k + 1];
			srcByte2 = src[k + 2];
			srcByte3 = src[k + 3];
			k += 4;
			
			dstByte0 = decodeTable[srcByte0];
			dstByte1 = decodeTable[srcByte1];
			// '=' in the third position leaves one output byte; '=' only in the fourth leaves two.
			if(srcByte2 == '=' || srcByte3 == '=') {
				if(srcByte2 == '=') {
					dstByte0 = (byte)(dstByte0 << 2| dstByte1 >> 4);
					dst[dstIndex] = dstByte0;
				}else {
					dstByte2 = decodeTable[srcByte2];
					dstByte0 = (byte)(dstByte0 << 2| dstByte1 >> 4);
					// The 0xf masks keep sign-extended bits from the shifts out of the result.
					dstByte1 = (byte)((dstByte1 & 0xf) << 4| (dstByte2 >> 2) & 0xf);
					dst[dstIndex] = dstByte0;
					dst[dstIndex + 1] = dstByte1;
				}
			}else {
				dstByte2 = decodeTable[srcByte2];
				dstByte3 = decodeTable[srcByte3];
				dstByte0 = (byte)(dstByte0 << 2| dstByte1 >> 4);
				dstByte1 = (byte)((dstByte1 & 0xf) << 4| (dstByte2 >> 2) & 0xf);
				// The byte cast drops bits shifted above position 7.
				dstByte2 = (byte)(dstByte2 << 6| dstByte3);
				dst[dstIndex] = dstByte0;
				dst[dstIndex + 1] = dstByte1;
				dst[dstIndex + 2] = dstByte2;
			}
			dstIndex += 3;
		}
		return dst;
	}
	
	static byte[] stripNonBase64(byte[] data) {
		byte[] temp = new byte[data.length];
		
		//Staring position of next byte to be assigned to array temp.
		int index = 0;
		
		for(int i = 0;i < data.length;i++) {
			if(isBase64Char(data[i])) {
				temp[index] = data[i];
				index++;
			}
		}	
		
		byte[] stripped = new byte[index];
		System.arraycopy(temp, 0, stripped, 0, index);
		
		return stripped;
	}
	
	private static boolean isBase64Char(byte c) {
		// '=' is kept so decode can find the padding.
		if(c == '=') return true;
		
		// Non-ASCII bytes are never base64 characters
		if(c < 0) return false;
		
		// Safe to index, since c is 0 to 127 here.
		return decodeTable[c] != -1;
	}
	
}
