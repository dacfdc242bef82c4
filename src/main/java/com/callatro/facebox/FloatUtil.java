/*
 * Converts floats to and from their 4-byte little-endian IEEE 754 bit patterns, one at a byte
 * offset or whole arrays at once.
 */
package com.callatro.facebox;

public class FloatUtil {
	 public static float getFloat(byte[] b, int index) throws Exception{ 
         int l; 
         // The byte at index is the lowest, and each mask clears the sign extension of the byte
         // widened before it; bytes 00 00 80 3F give 0x3F800000, which is 1.0f.
         l = b[index + 0]; 
         l &= 0xff; 
         l |= ((long) b[index + 1] << 8); 
         l &= 0xffff; 
         l |= ((long) b[index + 2] << 16); 
         l &= 0xffffff; 
         l |= ((long) b[index + 3] << 24); 
         return Float.intBitsToFloat(l); 
    }
	
    public static void putFloat(byte[] bb, float f, int index) throws Exception{
        int l = Float.floatToIntBits(f); 
        for(int i = 0; i < 4; i++){
        	bb[index + i] = (byte) l; 
            l = l >> 8;
        }
    }

    public static byte[] putFloatArray(float[] fa){
    	byte[] ba = new byte[fa.length * 4];
    	for(int i = 0; i < fa.length; ++i){
    		try {
				putFloat(ba, fa[i], i * 4);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	return ba;
    }

    public static float[] getFloatArray(byte[] ba){
    	// Bytes past the last multiple of four are ignored, so a 10-byte array yields two floats.
    	float[] fa = new float[ba.length / 4];
    	for(int i = 0; i < fa.length; ++i){
    		try {
				fa[i] = getFloat(ba, i * 4);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	return fa;
    }
}
