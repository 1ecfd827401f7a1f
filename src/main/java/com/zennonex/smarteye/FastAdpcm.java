/*
 * Wraps native byte-array encode and decode calls.
 */
package com.zennonex.smarteye;

public class FastAdpcm
{
	public static native int encodeFastAdpcm(byte[] input, byte[] output, int size);

	public static native int decodeFastAdpcm(byte[] input, byte[] output, int size);
	
	static
	{
		// Loaded at class initialization, before any native call.
		System.loadLibrary("fastadpcm");
	}
}
