/*
 * Tests the socket protocol against a local server that answers each read with "pong:" and the
 * text read, closes the connection on "bye", and counts accepted connections. send queues a type-7
 * socket task with bytes and data and waits for its result. Replies arrive later as notifyData
 * blocks, which awaitReply checks. The cases show one connection kept across tasks, a reconnect
 * after the peer closes, and a failed connect reported as code 1 without blocking the next task.
 */
package com.weltaren.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocketImplTest
{
	private ServerSocket mServer;
	private NetworkAgent mAgent;
	private final AtomicInteger mAccepted = new AtomicInteger();

	@Before
	public void setUp() throws Exception
	{
		// Answers each read with "pong:" and what it read, closes on "bye", and counts the connections.
		mServer = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread pThread = new Thread(() -> {
			try
			{
				while (true)
				{
					Socket pSocket = mServer.accept();
					mAccepted.incrementAndGet();
					new Thread(() -> {
						try (Socket pPeer = pSocket; InputStream pIn = pPeer.getInputStream())
						{
							byte[] aBuffer = new byte[256];
							int nLen;
							// A read of exactly "bye", or the end of the stream, ends the loop,
							// and the try then closes the socket.
							while ((nLen = pIn.read(aBuffer)) > 0 && !new String(aBuffer, 0, nLen).equals("bye"))
							{
								pPeer.getOutputStream().write(("pong:" + new String(aBuffer, 0, nLen)).getBytes());
							}
						} catch (Exception e)
						{
							// the peer went away
						}
					}).start();
				}
			} catch (Exception e)
			{
				// the server was closed
			}
		});
		// Daemon so the accept loop cannot keep the JVM alive; closing mServer in tearDown ends
		// accept with an exception.
		pThread.setDaemon(true);
		pThread.start();
		mAgent = new NetworkAgent();
	}

	@After
	public void tearDown() throws Exception
	{
		mAgent.doStop();
		mServer.close();
	}

	private Recorder send(int nPort, byte[] aBytes, String strData)
	{
		Recorder pRecorder = new Recorder();
		NetTask pTask = mAgent.obtainTask("127.0.0.1", nPort, 7, NetConfig.PROTOCOL_SOCK, 0, pRecorder);
		pTask.setBytes(aBytes);
		pTask.setData(strData);
		mAgent.addTask(pTask);
		pRecorder.awaitResult();
		return pRecorder;
	}

	private static void awaitReply(Recorder pRecorder, String strReply)
	{
		Recorder.await(() -> !pRecorder.blocks.isEmpty());
		assertEquals(strReply, new String(pRecorder.blocks.get(0)));
		// Only the first block and notice are checked, and that notice must be {7, -1}.
		assertArrayEquals(new int[] {7, -1}, pRecorder.notices.get(0));
	}

	@Test
	public void sendsBytesElseDataOnOneKeptConnection()
	{
		int nPort = mServer.getLocalPort();
		// Bytes take precedence over data, so "not sent" never goes out; the second task, with
		// null bytes, sends its data instead.
		Recorder pFirst = send(nPort, "ping".getBytes(), "not sent");
		assertEquals(Arrays.asList(NetConfig.ERROR_CODE_NONE), pFirst.codes);
		awaitReply(pFirst, "pong:ping");

		Recorder pSecond = send(nPort, null, "text");
		assertEquals(Arrays.asList(NetConfig.ERROR_CODE_NONE), pSecond.codes);
		awaitReply(pSecond, "pong:text");
		// Both tasks shared one connection, so the server accepted only once.
		assertEquals(1, mAccepted.get());
	}

	@Test
	public void closedByThePeerTheNextTaskConnectsAgain() throws Exception
	{
		int nPort = mServer.getLocalPort();
		Recorder pFirst = send(nPort, "bye".getBytes(), null);
		// The reader notifies every 40 ms or so until it finds the end of the stream.
		for (int nSeen = -1, nTry = 0; nTry < 30 && pFirst.notices.size() != nSeen; nTry++)
		{
			// The loop stops once the notice count stays the same across one 300 ms wait, or after
			// 30 tries.
			nSeen = pFirst.notices.size();
			Thread.sleep(300);
		}
		assertEquals(Arrays.asList(NetConfig.ERROR_CODE_NONE), pFirst.codes);

		Recorder pNext = send(nPort, "again".getBytes(), null);
		assertEquals(Arrays.asList(NetConfig.ERROR_CODE_NONE), pNext.codes);
		awaitReply(pNext, "pong:again");
		// A second accept shows that the next task opened a new connection after the peer closed
		// the first.
		assertEquals(2, mAccepted.get());
	}

	@Test
	public void failedConnectGivesOneAndTheNextTaskIsSent() throws Exception
	{
		int nClosed;
		try (ServerSocket pSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			nClosed = pSocket.getLocalPort();
		}
		// A refused connect is checked as the literal code 1 rather than a NetConfig constant.
		assertEquals(Arrays.asList(1), send(nClosed, "x".getBytes(), null).codes);

		Recorder pNext = send(mServer.getLocalPort(), "again".getBytes(), null);
		assertEquals(Arrays.asList(NetConfig.ERROR_CODE_NONE), pNext.codes);
		awaitReply(pNext, "pong:again");
	}
}
