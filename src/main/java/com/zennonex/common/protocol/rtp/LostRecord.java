/*
 * Holds a begin-end lost range, numbered by a class-wide static counter.
 */
package com.zennonex.common.protocol.rtp;

public class LostRecord
{
	public int sequenceNumber;

	public int lostBegin;

	public int lostEnd;
	public static int LOST_RECORD_ID = 0;
	
	public LostRecord(int begin, int end)
	{
		// Incremented first, so numbering starts at 1.
		LOST_RECORD_ID ++;
		this.sequenceNumber = LOST_RECORD_ID;
		this.lostBegin = begin;
		this.lostEnd = end;
	}
}
