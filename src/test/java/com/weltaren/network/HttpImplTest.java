/*
 * Tests the HTTP path of NetworkAgent against a JDK HttpServer on a free loopback port. Each test
 * calls send, which blocks until the Recorder gets a result. The test then checks what the server
 * saw (method, URI, headers and body) against the codes and bytes the observer received. The last
 * exchange and body sit in volatile fields because the handler runs on the server's own thread.
 * The cases cover GET parameters and headers, form versus raw POST, streamed blocks, mapping of
 * statuses to codes, a refused connection and a proxy.
 */
package com.weltaren.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpImplTest
{
	private HttpServer mServer;
	private NetworkAgent mAgent;
	private volatile HttpExchange mLast;
	private volatile byte[] mLastBody;

	@Before
	public void setUp() throws Exception
	{
		// Port 0 lets the system pick a free port, which the tests read back through
		// getAddress().getPort().
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers with the status that the path names (/status/404), else 200 and a body of
		// 2500 bytes for /stream, "ok" for the rest.
		mServer.createContext("/", aExchange -> {
			mLastBody = aExchange.getRequestBody().readAllBytes();
			mLast = aExchange;
			String strPath = aExchange.getRequestURI().getPath();
			byte[] aReply = strPath.startsWith("/stream") ? streamBody() : "ok".getBytes();
			// substring(8) skips the eight characters of "/status/", so "/status/404" answers 404.
			int nStatus = strPath.startsWith("/status/") ? Integer.parseInt(strPath.substring(8)) : 200;
			// A length of -1 sends no body for a non-200 status, which the failure test relies on.
			aExchange.sendResponseHeaders(nStatus, nStatus == 200 ? aReply.length : -1);
			if (nStatus == 200) aExchange.getResponseBody().write(aReply);
			aExchange.close();
		});
		mServer.start();
		mAgent = new NetworkAgent();
	}

	@After
	public void tearDown()
	{
		mAgent.doStop();
		mServer.stop(0);
	}

	private static byte[] streamBody()
	{
		byte[] aBody = new byte[2500];
		for (int i = 0; i < aBody.length; i++) aBody[i] = (byte) ('a' + i % 26);
		return aBody;
	}

	private Recorder send(String strHost, int nPort, int nMethod, java.util.function.Consumer<NetTask> aSetup)
	{
		Recorder pRecorder = new Recorder();
		// Task type 1 and plain HTTP are fixed here; the consumer adds params, bytes or a proxy
		// before the task is queued.
		NetTask pTask = mAgent.obtainTask(strHost, nPort, 1, NetConfig.PROTOCOL_HTTP, nMethod, pRecorder);
		aSetup.accept(pTask);
		assertTrue(mAgent.addTask(pTask));
		pRecorder.awaitResult();
		return pRecorder;
	}

	@Test
	public void getSendsParamsPropertiesAndUserAgent()
	{
		// The host string carries the path, and the params become the query in the order they were
		// added, giving /get?a=1&b=2.
		Recorder pRecorder = send("127.0.0.1/get", mServer.getAddress().getPort(), NetConfig.HTTP_GET, pTask -> {
			pTask.addParam("a", "1");
			pTask.addParam("b", "2");
			pTask.addProperty("X-Token", "t1");
			pTask.setUserAgent("tester/1.0");
		});
		assertEquals(Arrays.asList(NetConfig.ERROR_CODE_NONE), pRecorder.codes);
		assertEquals("ok", pRecorder.text());
		assertEquals("GET", mLast.getRequestMethod());
		assertEquals("/get?a=1&b=2", mLast.getRequestURI().toString());
		assertEquals("t1", mLast.getRequestHeaders().getFirst("X-Token"));
		assertEquals("tester/1.0", mLast.getRequestHeaders().getFirst("User-Agent"));
	}

	@Test
	public void postSendsParamsElseRawBytes()
	{
		int nPort = mServer.getAddress().getPort();
		// When params are present the form body is sent and the bytes set after them are not; the
		// second request, with no params, sends its bytes as application/octet-stream.
		Recorder pForm = send("http://127.0.0.1/post", nPort, NetConfig.HTTP_POST, pTask -> {
			pTask.addParam("k", "v");
			pTask.addParam("k2", "v2");
			pTask.setBytes("ignored".getBytes());
		});
		assertEquals(Arrays.asList(NetConfig.ERROR_CODE_NONE), pForm.codes);
		assertEquals("POST", mLast.getRequestMethod());
		assertEquals("k=v&k2=v2", new String(mLastBody));

		Recorder pRaw = send("http://127.0.0.1/post", nPort, NetConfig.HTTP_POST,
				pTask -> pTask.setBytes(new byte[] {1, 2, 3}));
		assertEquals(Arrays.asList(NetConfig.ERROR_CODE_NONE), pRaw.codes);
		assertArrayEquals(new byte[] {1, 2, 3}, mLastBody);
		assertEquals("application/octet-stream", mLast.getRequestHeaders().getFirst("Content-Type"));
	}

	@Test
	public void streamNotifiesBlocksWithRunningTotal()
	{
		Recorder pRecorder = send("127.0.0.1/stream", mServer.getAddress().getPort(), NetConfig.HTTP_STREAM,
				pTask -> pTask.setNotifying(true));
		assertEquals(Arrays.asList(NetConfig.ERROR_CODE_NONE), pRecorder.codes);
		assertArrayEquals(streamBody(), pRecorder.body);
		ByteArrayOutputStream pJoined = new ByteArrayOutputStream();
		int nRunning = 0;
		for (int i = 0; i < pRecorder.blocks.size(); i++)
		{
			byte[] aBlock = pRecorder.blocks.get(i);
			// Each block is at most 1024 bytes, so the 2500 bytes arrive in three or more notices.
			// Each notice carries the running total and 2500; with full blocks these are {1024,
			// 2500}, {2048, 2500} and {2500, 2500}.
			assertTrue(aBlock.length <= 1024);
			pJoined.write(aBlock, 0, aBlock.length);
			nRunning += aBlock.length;
			assertArrayEquals(new int[] {nRunning, 2500}, pRecorder.notices.get(i));
		}
		assertArrayEquals(streamBody(), pJoined.toByteArray());
	}

	@Test
	public void failuresMapToCodesWithNoBody() throws Exception
	{
		int nPort = mServer.getAddress().getPort();
		// Pairs each HTTP status with the code the observer must get; 500 has no code of its own
		// and maps to ERROR_CODE_UNKNOWN.
		int[][] aCases = {{404, NetConfig.ERROR_CODE_NOT_FOUND}, {408, NetConfig.ERROR_CODE_TIMEOUT},
				{502, NetConfig.ERROR_CODE_BAD_GATEWAY}, {500, NetConfig.ERROR_CODE_UNKNOWN}};
		for (int[] aCase : aCases)
		{
			Recorder pRecorder = send("127.0.0.1/status/" + aCase[0], nPort, NetConfig.HTTP_GET, pTask -> {});
			assertEquals("status " + aCase[0], Arrays.asList(aCase[1]), pRecorder.codes);
			assertNull(pRecorder.body);
		}

		int nClosed;
		// Binding and then closing a ServerSocket leaves a port with no listener, so the connect
		// is refused and reported as ERROR_CODE_EXCEPTION with no body.
		try (ServerSocket pSocket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")))
		{
			nClosed = pSocket.getLocalPort();
		}
		Recorder pRefused = send("127.0.0.1/x", nClosed, NetConfig.HTTP_GET, pTask -> {});
		assertEquals(Arrays.asList(NetConfig.ERROR_CODE_EXCEPTION), pRefused.codes);
		assertNull(pRefused.body);
	}

	@Test
	public void proxyReceivesTheAbsoluteUrl()
	{
		// far.invalid cannot resolve, so the request succeeds only by going through the proxy,
		// which receives the absolute URL with its scheme and port.
		Recorder pRecorder = send("far.invalid/page", 8080, NetConfig.HTTP_GET,
				pTask -> pTask.setProxy("127.0.0.1", mServer.getAddress().getPort()));
		assertEquals(Arrays.asList(NetConfig.ERROR_CODE_NONE), pRecorder.codes);
		assertEquals("http://far.invalid:8080/page", mLast.getRequestURI().toString());
	}
}
