/*
 * Tests NetworkAgent's scheduling. Tasks run one at a time, ordered by priority and then by
 * arrival. A higher priority preempts the running task, cancel works by task type, and a task
 * times out after sixty seconds. The tests also cover reuse of finished tasks, registration of
 * user protocols and refusal of bad tasks. The server logs each request's query plus body in
 * mSeen; on /slow it signals mArrived and holds its answer until mRelease, which pins one task as
 * running while others are queued. Handlers run on a thread pool so that a held request does not
 * block later ones.
 */
package com.weltaren.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkAgentTest
{
	private HttpServer mServer;
	private NetworkAgent mAgent;
	private final List<String> mSeen = new CopyOnWriteArrayList<>();
	private final CountDownLatch mArrived = new CountDownLatch(1);
	private final CountDownLatch mRelease = new CountDownLatch(1);

	@Before
	public void setUp() throws Exception
	{
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		// Answers with the query and the body; /slow holds its answer until the test releases it.
		mServer.createContext("/", aExchange -> {
			// Query followed by body: a GET to /q?a records "a", and a POST to /q?post with body
			// "mine" records "postmine".
			String strQuery = aExchange.getRequestURI().getQuery() + new String(aExchange.getRequestBody().readAllBytes());
			mSeen.add(strQuery);
			if (aExchange.getRequestURI().getPath().equals("/slow"))
			{
				mArrived.countDown();
				try { mRelease.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
			}
			aExchange.sendResponseHeaders(200, strQuery.length());
			aExchange.getResponseBody().write(strQuery.getBytes());
			aExchange.close();
		});
		mServer.start();
		mAgent = new NetworkAgent();
		Thread.sleep(200); // the agent's looper thread makes its handler
	}

	@After
	public void tearDown()
	{
		mRelease.countDown();
		mAgent.doStop();
		mServer.stop(0);
	}

	/**
	 * Queues a GET with the given type and priority and returns at once, without waiting for a
	 * result.
	 */
	private Recorder add(String strPath, int nType, int nPriority)
	{
		Recorder pRecorder = new Recorder();
		NetTask pTask = mAgent.obtainTask("127.0.0.1" + strPath, mServer.getAddress().getPort(), nType,
				NetConfig.PROTOCOL_HTTP, NetConfig.HTTP_GET, pRecorder);
		pTask.setPriority(nPriority);
		assertTrue(mAgent.addTask(pTask));
		return pRecorder;
	}

	private void awaitArrived() throws InterruptedException
	{
		assertTrue(mArrived.await(10, TimeUnit.SECONDS));
	}

	@Test
	public void runsOneAtATimeByPriorityThenOrder() throws Exception
	{
		List<Recorder> pAll = new ArrayList<>();
		pAll.add(add("/slow?first", 1, NetConfig.PRIORITY_HIGH));
		awaitArrived();
		pAll.add(add("/q?a", 1, NetConfig.PRIORITY_NORMAL));
		pAll.add(add("/q?b", 1, NetConfig.PRIORITY_NORMAL));
		pAll.add(add("/q?c", 1, NetConfig.PRIORITY_HIGH)); // equal to the running one: no preemption
		pAll.add(add("/q?d", 1, 9)); // out of range: stays NORMAL
		Thread.sleep(200);
		// While the slow task is held no other request reaches the server, which shows that only
		// one task runs at a time.
		assertEquals(Arrays.asList("first"), mSeen);
		mRelease.countDown();
		Recorder.await(() -> pAll.stream().allMatch(r -> !r.codes.isEmpty()));
		// The held task finishes first, then c (high), then a, b and d (normal) in the order
		// added, with d's out-of-range priority treated as normal.
		assertEquals(Arrays.asList("first", "c", "a", "b", "d"), mSeen);
		for (Recorder pRecorder : pAll) assertEquals(Arrays.asList(NetConfig.ERROR_CODE_NONE), pRecorder.codes);
	}

	@Test
	public void higherPriorityPreemptsTheRunningTask() throws Exception
	{
		Recorder pLow = add("/slow?low", 1, NetConfig.PRIORITY_NORMAL);
		awaitArrived();
		Recorder pHigh = add("/q?high", 1, NetConfig.PRIORITY_HIGH);
		// Preemption reaches the low task as a notifyData of {1, ERROR_CODE_KILLED}, and that task
		// never gets handleResult.
		assertArrayEquals(new int[] {1, NetConfig.ERROR_CODE_KILLED}, pLow.notices.get(0));
		// Obtained while the preempted request still runs: its answer must not land in this task.
		Recorder pPost = new Recorder();
		NetTask pTask = mAgent.obtainTask("127.0.0.1/q?post", mServer.getAddress().getPort(), 1,
				NetConfig.PROTOCOL_HTTP, NetConfig.HTTP_POST, pPost);
		pTask.setBytes("mine".getBytes());
		mAgent.addTask(pTask);
		mRelease.countDown();
		pPost.awaitResult();
		assertEquals(Arrays.asList(NetConfig.ERROR_CODE_NONE), pHigh.codes);
		assertEquals("high", pHigh.text());
		assertEquals("postmine", pPost.text());
		assertTrue(pLow.codes.isEmpty());
	}

	@Test
	public void cancelDropsOneTypeAndTheNextTaskDelivers() throws Exception
	{
		Recorder pThree = add("/slow?three", 3, NetConfig.PRIORITY_NORMAL);
		awaitArrived();
		Recorder pFour = add("/q?four", 4, NetConfig.PRIORITY_NORMAL);
		Recorder pQueuedThree = add("/q?three2", 3, NetConfig.PRIORITY_NORMAL);
		// Cancelling type 3 drops both the running and the queued type-3 tasks without any result,
		// while the type-4 task still runs and delivers.
		mAgent.doCancel(3);
		mRelease.countDown();
		pFour.awaitResult();
		assertEquals(Arrays.asList(NetConfig.ERROR_CODE_NONE), pFour.codes);
		assertEquals("four", pFour.text());
		assertTrue(pThree.codes.isEmpty());
		assertTrue(pQueuedThree.codes.isEmpty());
		assertEquals(Arrays.asList("three", "four"), mSeen);
	}

	@Test
	public void taskStillRunningAfterSixtySecondsTimesOut() throws Exception
	{
		Recorder pFive = add("/slow?five", 5, NetConfig.PRIORITY_NORMAL);
		awaitArrived();
		Recorder pSix = add("/q?six", 6, NetConfig.PRIORITY_NORMAL);
		// Advancing the main looper's clock by 61 seconds fires the timeout while /slow is still
		// held; the task gets exactly one result, checked again after its late answer comes in.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		pFive.awaitResult();
		assertEquals(Arrays.asList(NetConfig.ERROR_CODE_TIMEOUT), pFive.codes);
		mRelease.countDown();
		pSix.awaitResult();
		assertEquals("six", pSix.text());
		assertEquals(Arrays.asList(NetConfig.ERROR_CODE_TIMEOUT), pFive.codes);
	}

	@Test
	public void finishedTaskIsReusedByObtainTask()
	{
		Recorder pFirst = new Recorder();
		int nPort = mServer.getAddress().getPort();
		NetTask pTask = mAgent.obtainTask("127.0.0.1/q?one", nPort, 1, NetConfig.PROTOCOL_HTTP, NetConfig.HTTP_GET, pFirst);
		mAgent.addTask(pTask);
		pFirst.awaitResult();

		Recorder pSecond = new Recorder();
		NetTask pAgain = mAgent.obtainTask("127.0.0.1/q?two", nPort, 2, NetConfig.PROTOCOL_HTTP, NetConfig.HTTP_GET, pSecond);
		// A task that has delivered its result goes back to the agent, and obtainTask hands out
		// the same object with the new settings; the first observer is not called again.
		assertSame(pTask, pAgain);
		mAgent.addTask(pAgain);
		pSecond.awaitResult();
		assertEquals("two", pSecond.text());
		assertEquals(1, pFirst.codes.size());
	}

	@Test
	public void userProtocolAboveReservedRangeIsRegisteredOnce()
	{
		final List<NetTask> pSent = new CopyOnWriteArrayList<>();
		class UserImpl implements NetworkImpl
		{
			private final int mProtocol;
			UserImpl(int nProtocol) { mProtocol = nProtocol; }
			public int getProtocol() { return mProtocol; }
			public void sendTask(NetTask aTask) { pSent.add(aTask); }
			public void doCancel() { }
		}
		// PROTOCOL_USER itself is refused, a higher number is accepted once, and a second impl
		// with the same number is refused.
		assertFalse(mAgent.addNetworkImpl(new UserImpl(NetConfig.PROTOCOL_USER)));
		assertTrue(mAgent.addNetworkImpl(new UserImpl(133)));
		assertFalse(mAgent.addNetworkImpl(new UserImpl(133)));

		Recorder pRecorder = new Recorder();
		// Type 9 and method 0 are arbitrary. The agent passes the task to the impl registered for
		// 133, and the observer still gets a result even though that impl reports nothing.
		NetTask pTask = mAgent.obtainTask("anything", 1, 9, 133, 0, pRecorder);
		mAgent.addTask(pTask);
		pRecorder.awaitResult();
		assertEquals(Arrays.asList(pTask), pSent);
	}

	@Test
	public void refusesNullTaskAndEmptyHost()
	{
		assertFalse(mAgent.addTask(null));
		// addTask refuses a null task and a task with an empty or null host, and obtainTask
		// accepts a null observer.
		assertFalse(mAgent.addTask(mAgent.obtainTask("", 80, 1, NetConfig.PROTOCOL_HTTP, NetConfig.HTTP_GET, null)));
		assertFalse(mAgent.addTask(mAgent.obtainTask(null, 80, 1, NetConfig.PROTOCOL_HTTP, NetConfig.HTTP_GET, null)));
	}
}
