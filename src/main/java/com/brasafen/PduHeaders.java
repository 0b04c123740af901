/*
 * Stores MMS header values in one map keyed by field number. Typed setters check the field number
 * first, and for octet fields they also check or coerce the value before putting it into the map.
 * Getters cast the stored object back to its type. A missing long reads as -1, a missing int as 0,
 * and other missing values as null. Address fields can be appended one at a time or replaced as a
 * whole array. SendRequestPdu sets its fields through these setters.
 */
package com.brasafen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One map holds every header, keyed by field number. Each setter accepts only its own fields, so a
 * field always holds one type (EncodedStringValue, list of EncodedStringValue, Long, Integer or
 * byte[]). Reading it with another getter throws ClassCastException.
 */
public class PduHeaders{
	
	/*
	 * Header values keyed by field number.
	 * Fields that may hold several values keep a list of EncodedStringValue objects.
	 */
	private HashMap<Integer,Object> headers = null;
	
	public PduHeaders(){
		headers = new HashMap<>(); 
	}
	
    /**
     * Appends one value to an address field and creates its list on first use. The list is put
     * back into the map each time, so a newly created list is stored.
     */
    protected void addHeaderValue(final EncodedStringValue value, int field) {
    	if(null == value){
    		throw new NullPointerException(); 
    	}else
    		switch(field){
    			// address fields (Bcc, Cc, To)
    			case 129:
    			case 130:
    			case 151:
    				{
    					List<EncodedStringValue> list = (List<EncodedStringValue>)headers.get(field);
    					if(null == list){
    						list = new ArrayList<EncodedStringValue>();
    					}
    					list.add(value);
    					headers.put(field,list);    				
    				}
    				break;
    			default:
    				throw new RuntimeException("Invalid header field!");
    		}
		
    }

    /**
     * Returns null when the field was never set.
     */
    protected EncodedStringValue getHeaderValue(int field){
    	return (EncodedStringValue)headers.get(field);
    }
    protected EncodedStringValue[] getHeaderValues(int field){
    	List<EncodedStringValue> list = (List<EncodedStringValue>)headers.get(field);
    	if(null == list)
    		return null;
    	// The values come back in a new array, so changing its entries does not change the stored
    	// list.
    	return list.toArray(new EncodedStringValue[list.size()]);
    }
    
    protected long getLongHeader(int field){
    	Long value = (Long)headers.get(field);
    	// -1 stands for an absent long field, such as a date that was never set.
    	if(null == value)
    		return -1;
    	return value;    	
    }

    protected int getIntHeader(int field){
    	Integer value = (Integer)headers.get(field);
    	// No octet setter can store 0, because every accepted or coerced value is 16 or more. So 0
    	// always means the field was never set.
    	if(null == value)
    		return 0;
    	return value;
    }
    
    /**
     * Returns the stored array itself, the same reference that was passed to setBytesHeader.
     */
    protected byte[] getBytesHeader(int field){
    	return (byte[])headers.get(field);
    }
    
    /**
     * These fields hold one string value each, and a later call replaces the earlier one.
     */
    protected void setHeaderValue(EncodedStringValue value,int field){
    	if(null == value){
    		throw new NullPointerException(); 
    	}else
    		switch(field){
    			case 137:
    			case 147:
    			case 150:
    			case 154:
    			case 160:
    			case 164:
    			case 166:
    			case 181:
    			case 182:
    				{
    					headers.put(field, value);
    				}
    				break;
    			default:
    				throw new RuntimeException("Invalid header field!");
    		}
    }
    
    /**
     * Replaces any earlier list with a new list holding the array's entries in order. An empty
     * array stores an empty list, and null entries are not checked.
     */
    protected void setHeaderValues(EncodedStringValue[] value,int field) {
    	if(null == value){
    		throw new NullPointerException(); 
    	}else
    		switch(field){
    			// address fields (Bcc, Cc, To)
    			case 129:
    			case 130:
    			case 151:
    				{
    					List<EncodedStringValue> list = new ArrayList<EncodedStringValue>();
    					for(int i = 0;i < value.length;i++){
    						list.add(value[i]);
    					}
    					headers.put(field,list);    				
    				}
    				break;
    			default:
					throw new RuntimeException("Invalid header field!");
    		}
		
    }
    
    protected void setLongHeader(long value,int field){
    	switch(field){
			case 133:
			case 135:
			case 136:
			case 142:
			case 157:
			case 159:
			case 161:
			case 173:
			case 175:
			case 179:
				{
					// The long is boxed as a Long, which is the type getLongHeader casts back to.
					headers.put(field,value);
				}
				break;
			default:
				throw new RuntimeException("Invalid header field!");
    	}
    }
    
    /**
     * For most fields an out-of-range value throws InvalidHeaderValueException. Fields 141, 146,
     * 153 and 165 instead replace the value with a default. An unknown field number throws
     * RuntimeException.
     */
    protected void setOctetHeader(int value,int field) throws InvalidHeaderValueException{
    	switch(field){
			case 134:
			case 144:
			case 145:
			case 148:
			case 155:
			case 162:
			case 167:
			case 169:
			case 171:
			case 177:
			case 187:
			case 188:
			case 191:
				{
					// These fields accept only 128 or 129.
					if(128 != value && 129 != value){
						throw new InvalidHeaderValueException("Invalid Octet value!");
					}
				}
				break;
			case 180:
				{
					if(128 != value){
						throw new InvalidHeaderValueException("Invalid Octet value!");
					}
				}
				break;
			case 140:
				{
					if(value < 128 || value > 151) {
						throw new InvalidHeaderValueException("Invalid Octet value!");
					}
				}
				break;
			case 141:
				{
					if(value < 16 || value > 19) {
						// An out-of-range value is coerced to 18 instead of being rejected. For
						// example, 0x12 from SendRequestPdu is 18 and is kept, while 32 becomes
						// 18.
						value = 18;
					}
				}
				break;
			case 143:
				{
					if(value < 128 || value > 130) {
						throw new InvalidHeaderValueException("Invalid Octet value!");
					}
				}
				break;
			case 149:
			case 186:
				{
					if(value < 128 || value > 135) {
						throw new InvalidHeaderValueException("Invalid Octet value!");
					}
				}
				break;
			case 156:
				{
					if(value < 128 || value > 131) {
						throw new InvalidHeaderValueException("Invalid Octet value!");
					}
				}
				break;
			case 163:
				{
					if(value < 128 || value > 132) {
						throw new InvalidHeaderValueException("Invalid Octet value!");
					}
				}
				break;
			// Unknown status codes are mapped to the generic value of their range
			case 146:
				{
					// For example, 200 becomes 192, 140 becomes 224, and 130 and 230 are kept.
					if(value > 196 && value < 224) {
						value = 192;
					} else if(value < 128 || (value > 136 && value < 192) || value > 235) {
						value = 224;
					}
				}
				break;
			case 153:
				{
					// Below 192 only 128 is kept. For example, 129 becomes 224, 194 is kept and
					// 200 becomes 192.
					if(value > 194 && value < 224) {
						value = 192;
					} else if(value < 128 || (value > 128 && value < 192) || value > 227) {
						value = 224;
					}
				}
				break;
			case 165:
				{
					// For example, 193 is kept, 194 becomes 192 and 229 becomes 224.
					if(value > 193 && value < 224) {
						value = 192;
					} else if(value < 128 || (value > 128 && value < 192) || value > 228) {
						value = 224;
					}
				}
				break;
			default:
				throw new RuntimeException("Invalid header field!");
    		}
    	// Stores the checked or coerced value boxed as an Integer, which is the type getIntHeader
    	// casts back to.
    	headers.put(field,value);
    }
    
    protected void setBytesHeader(byte[] value,int field){
    	if(null == value){
    		throw new NullPointerException(); 
    	}else
    	{
    		switch(field){
    			case 131:
    			case 132:
    			case 138:
				case 139:
				case 152:
				case 158:
				case 183:
				case 184:
				case 185:
				case 189:
				case 190:
					// Stores the caller's array reference, so later changes to that array show up
					// through getBytesHeader.
					headers.put(field, value);
					break;
				default:
					throw new RuntimeException("Invalid header field!");
    		}
    		
    	}
    }
}
