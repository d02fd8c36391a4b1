/*
 * Converts between an int and a 4-byte array in little-endian order, with the least significant
 * byte first.
 */
package com.baidu.appx.codec;

public class ByteConverter {
	
	/** 
    * integer to 4 bytes (low endian) 
	* @return 4 bytes
	*/ 
	public static byte[] toBytes(int num) { 
	       byte[] bs = new byte[4]; 
	       bs[0] = (byte)(num&0xff); 
	       bs[1] = (byte)((num >> 8)&0xff); 
	       bs[2] = (byte)((num >> 16)&0xff); 
	       bs[3] = (byte)((num >> 24)&0xff); 
	       return bs; 
    }

    /**
     * Reads bytes[3] down to bytes[0], adds each one as an unsigned value from 0 to 255, and
     * multiplies by 256 between steps. For example, {2,1,0,0} gives 1*256+2 = 258. The array needs
     * at least 4 entries.
     */
    public static int toInt(byte[] bytes) {
        int result = 0;
        for (int i = 0; i < 3; i++) {
            if (bytes[3 - i] >= 0) {
                result += bytes[3 - i];
            } else {
                result += 256 + bytes[3 - i];
            }
            result *= 256;
        }
        if (bytes[0] >= 0) {
            result += bytes[0];
        } else {
            result += 256 + bytes[0];
        }
        return result;
    }
}
