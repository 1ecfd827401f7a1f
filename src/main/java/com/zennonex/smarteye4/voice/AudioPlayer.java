/*
 * Plays 8 kHz mono 16-bit PCM that callers push through setDataSource into a 50-slot queue. play
 * starts a single ThreadPlay, which drains the queue into a streaming AudioTrack. stop clears the
 * queue, releases the track and detaches the thread. Both the thread and stop use the player's
 * lock, and the thread keeps checking thPlay == this, so a thread that has been stopped or
 * replaced stops writing.
 */
package com.zennonex.smarteye4.voice;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioPlayer
{

	AudioTrack audioTrack;

	int playBuffSize;

	int frequency = 8000;

	int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;

	int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

	boolean startPlay = false;

	volatile boolean isRunning = false;

	protected volatile BlockingQueue<byte[]> AUDIO_QUEUE = new ArrayBlockingQueue<byte[]>(50);

	private volatile ThreadPlay thPlay = null;

	int dropCounter = 0;

	public AudioPlayer()
	{
		init();
	}

	/**
	 * 初始化
	 */
	public void init()
	{
		// This platform minimum is also the largest chunk passed to each write call.
		playBuffSize = AudioTrack.getMinBufferSize(frequency, channelConfig, audioEncoding);

		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, frequency, channelConfig, audioEncoding,
				playBuffSize, AudioTrack.MODE_STREAM);
		audioTrack.setStereoVolume(1.0f, 1.0f);
	}

	public void setDataSource(byte[] data)
	{
		if (isRunning)
		{
			try
			{
				// The caller's buffer is copied, and the method waits up to 2 s for a free slot.
				// If none frees up, offer gives up and the chunk is dropped. Data pushed while the
				// player is not running is ignored.
				AUDIO_QUEUE.offer(data.clone(), 2, TimeUnit.SECONDS);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	public synchronized void play()
	{
		isRunning = true;
		if (thPlay == null)
		{
			thPlay = new ThreadPlay();
			thPlay.start();
		}
	}

	public synchronized void stop()
	{
		isRunning = false;
		AUDIO_QUEUE.clear();
		if (audioTrack != null)
		{
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
		}

		// Clearing thPlay makes the running thread's identity check fail, so it exits, and the
		// next play call starts a new thread.
		thPlay = null;
	}

	class ThreadPlay extends Thread
	{
		int playCounter = 0;

		public void run()
		{
			synchronized (AudioPlayer.this)
			{
				if (isRunning == false || thPlay != this)
				{
					return;
				}

				// The track is rebuilt here because stop releases it and sets it to null.
				if (audioTrack == null)
				{
					init();
				}
				audioTrack.play();
			}
			while (isRunning && thPlay == this)
			{
				debugLog("ThreadPlay start");

				playCounter++;

				byte[] tempData = new byte[0];
				try
				{
					// poll returns null after 2 s without data; the null check below then skips
					// back so isRunning is checked again.
					tempData = AUDIO_QUEUE.poll(2, TimeUnit.SECONDS);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				if (playCounter == 0)
				{
					byte[] initData = new byte[playBuffSize];
					debugLog("initData:" + initData.length + ",playBuffSize:" + playBuffSize);
					for (int i = 0; i < initData.length; i++)
					{
						initData[i] = 0;
					}

					for (int i = 0; i < 20; i++)
					{
						if (isRunning == false)
						{
							return;
						}
						audioTrack.write(initData, 0, playBuffSize);
					}
				}

				if (tempData == null || tempData.length <= 0)
				{
					continue;
				}

				int writePos = 0;
				// Writes in chunks no larger than playBuffSize. A result of 0 or less, whether
				// from an error or a detached thread, abandons the rest of the chunk.
				while (writePos < tempData.length && isRunning)
				{
					// 每次最多写一个缓冲区大小，且不超过剩余数据；stop() 已释放音轨时不再写
					int written = 0;
					synchronized (AudioPlayer.this)
					{
						// Checked under the lock because stop sets audioTrack to null under the
						// same lock.
						if (thPlay == this)
						{
							written = audioTrack.write(tempData, writePos,
									Math.min(playBuffSize, tempData.length - writePos));
						}
					}
					if (written <= 0)
					{
						break;
					}
					writePos += written;
				}

			}

			debugLog("ThreadPlay complete...");
		}
	}

	protected void debugLog(String msg)
	{
	}

}
