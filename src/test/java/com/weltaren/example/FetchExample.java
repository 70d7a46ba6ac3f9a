/*
 * Runs one network task from start to finish the way an app would. System properties choose the
 * host, port, protocol and an optional body. The agent sends the task, and the observer prints
 * each notified block and then the final code and body. Robolectric stands in for Android, so this
 * thread must run the main looper itself for results to arrive. Nothing is asserted: the run ends
 * when a result comes in or after about seventy seconds.
 */
package com.weltaren.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.weltaren.network.NetConfig;
import com.weltaren.network.NetTask;
import com.weltaren.network.NetworkAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sends one task the way an app does, with Robolectric as the Android host; see the README:
 * mvn -B test -Dtest=FetchExample -Dhost=127.0.0.1/README.md -Dport=8000 -Dprotocol=http [-Ddata=...]
 */
@RunWith(RobolectricTestRunner.class)
public class FetchExample
{
	private volatile boolean mDone;

	@Test
	public void run() throws Exception
	{
		String strHost = System.getProperty("host", "127.0.0.1");
		int nPort = Integer.parseInt(System.getProperty("port", "8000"));
		String strProtocol = System.getProperty("protocol", "http");
		String strData = System.getProperty("data");
		// Any protocol other than "https" or "socket" falls back to plain HTTP, so -Dprotocol=ftp
		// sends HTTP.
		int nProtocol = "https".equals(strProtocol) ? NetConfig.PROTOCOL_HTTPS
				: "socket".equals(strProtocol) ? NetConfig.PROTOCOL_SOCK : NetConfig.PROTOCOL_HTTP;

		NetworkAgent pAgent = new NetworkAgent();
		// Without -Ddata the task is a GET; with it, the task is a POST.
		NetTask pTask = pAgent.obtainTask(strHost, nPort, 1, nProtocol,
				strData == null ? NetConfig.HTTP_GET : NetConfig.HTTP_POST, new NetTask.IObserver()
		{
			@Override
			public void notifyData(byte[] aBytes, int aCurSize, int aDataSize)
			{
				if (aBytes != null)
				{
					System.out.println("block (" + aCurSize + " of " + aDataSize + "): " + new String(aBytes));
				}
			}

			@Override
			public void handleResult(byte[] aByteStream, int aTaskType, int aTaskCode)
			{
				System.out.println("code: " + aTaskCode);
				System.out.println("body: " + (aByteStream == null ? null : new String(aByteStream)));
				// volatile because the loop below reads this flag, and handleResult runs from the
				// looper idled inside that loop.
				mDone = true;
			}
		});
		pTask.setNotifying(true);
		if (strData != null)
		{
			// The text is set both as data and as bytes, so it goes out whichever of the two the
			// protocol sends.
			pTask.setData(strData);
			pTask.setBytes(strData.getBytes());
		}
		pAgent.addTask(pTask);

		// The host's part: run the main looper, where results arrive; a socket's replies come later.
		long nEnd = System.currentTimeMillis() + 70000;
		while (System.currentTimeMillis() < nEnd && !mDone)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		if (nProtocol == NetConfig.PROTOCOL_SOCK)
		{
			Thread.sleep(2000);
		}
		pAgent.doStop();
	}
}
