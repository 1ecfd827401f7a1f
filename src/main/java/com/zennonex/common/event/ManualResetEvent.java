/*
 * A gate that threads wait on until Set opens it; after that every WaitOne returns true at once.
 */
package com.zennonex.common.event;

/** 手动重置事件：Set后所有等待者返回，直到Reset */
public class ManualResetEvent
{
	private boolean signaled;

	public ManualResetEvent(boolean signaled)
	{
		this.signaled = signaled;
	}

	/** 等待信号，超时返回false */
	public synchronized boolean WaitOne(long ms) throws InterruptedException
	{
		// The deadline is fixed once, so an early wakeup waits only the time still left.
		long end = System.currentTimeMillis() + ms;
		while (!signaled)
		{
			long left = end - System.currentTimeMillis();
			if (left <= 0)
			{
				return false;
			}
			wait(left);
		}
		return true;
	}

	public synchronized void Set()
	{
		signaled = true;
		notifyAll();
	}
}
