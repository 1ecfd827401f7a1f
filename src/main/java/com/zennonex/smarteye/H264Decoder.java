/*
 * Static native calls that set up a decoder by width and height, decode byte buffers into an
 * output array, and tear it down.
 */
package com.zennonex.smarteye;

public class H264Decoder
{  
	public static native int InitDecoder(int width, int height);
    
    public static native int DecoderNal(byte[] in, int insize,  byte[] out);
    
    public static native int UninitDecoder();

    
    static
    {
    	System.loadLibrary("ffmpeg");
    }
}
