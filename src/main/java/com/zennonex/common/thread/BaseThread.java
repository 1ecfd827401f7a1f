/*
 * release() clears the volatile isRunning flag, which subclass loops can poll to stop.
 */
package com.zennonex.common.thread;

public class BaseThread extends Thread
{
	protected volatile boolean isRunning = true;

	public void release()
	{
		this.isRunning = false;
	}
}
