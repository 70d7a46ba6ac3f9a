/*
 * Tests the HTTPS path against a JDK HttpsServer. In setUp, keytool generates the server's key,
 * and the resulting store is installed as the default SSL socket factory so the client trusts it.
 * post sends a POST of type 2 with notifying on and waits for the Recorder result. A test can
 * switch the server to failures through mStatus. Two latches hold a /slow request in flight so the
 * cancel test can call doCancel on an HttpsImpl driven directly, without the agent.
 */
package com.weltaren.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpsImplTest
{
	private HttpsServer mServer;
	private NetworkAgent mAgent;
	private volatile int mStatus = 200;
	private final CountDownLatch mArrived = new CountDownLatch(1);
	private final CountDownLatch mRelease = new CountDownLatch(1);

	@Before
	public void setUp() throws Exception
	{
		// A key for localhost made for this test, served by the server and trusted by the client.
		File pStore = new File(Files.createTempDirectory("https").toFile(), "key.p12");
		Process pKeytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
				"-genkeypair", "-alias", "local", "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", pStore.getPath(), "-storepass", "secret",
				"-keypass", "secret").inheritIO().start();
		assertEquals(0, pKeytool.waitFor());
		KeyStore pKeys = KeyStore.getInstance("PKCS12");
		try (FileInputStream pIn = new FileInputStream(pStore))
		{
			pKeys.load(pIn, "secret".toCharArray());
		}
		KeyManagerFactory pKmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		pKmf.init(pKeys, "secret".toCharArray());
		TrustManagerFactory pTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same store feeds both the key and the trust managers, so the client trusts the
		// server's self-signed certificate.
		pTmf.init(pKeys);
		SSLContext pContext = SSLContext.getInstance("TLS");
		pContext.init(pKmf.getKeyManagers(), pTmf.getTrustManagers(), null);
		// This is a JVM-wide default that applies to every HttpsURLConnection created afterwards
		// in the process.
		HttpsURLConnection.setDefaultSSLSocketFactory(pContext.getSocketFactory());

		mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(pContext));
		// Answers "got " and the body of a POST, with the status that the test sets; /slow holds its
		// answer until the test releases it.
		mServer.createContext("/", aExchange -> {
			String strBody = new String(aExchange.getRequestBody().readAllBytes());
			if (aExchange.getRequestURI().getPath().equals("/slow"))
			{
				mArrived.countDown();
				try { mRelease.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
			}
			// Only a POST while mStatus is 200 gets a body; anything else answers with mStatus and
			// no body.
			boolean bOk = mStatus == 200 && "POST".equals(aExchange.getRequestMethod());
			byte[] aReply = ("got " + strBody).getBytes();
			aExchange.sendResponseHeaders(bOk ? 200 : mStatus, bOk ? aReply.length : -1);
			if (bOk) aExchange.getResponseBody().write(aReply);
			aExchange.close();
		});
		mServer.start();
		mAgent = new NetworkAgent();
	}

	@After
	public void tearDown()
	{
		// Frees any handler still held on /slow so that stopping the agent and the server does not
		// wait on it.
		mRelease.countDown();
		mAgent.doStop();
		mServer.stop(0);
	}

	private Recorder post(String strData)
	{
		Recorder pRecorder = new Recorder();
		NetTask pTask = mAgent.obtainTask("127.0.0.1/post", mServer.getAddress().getPort(), 2,
				NetConfig.PROTOCOL_HTTPS, NetConfig.HTTP_POST, pRecorder);
		pTask.setData(strData);
		pTask.setNotifying(true);
		mAgent.addTask(pTask);
		pRecorder.awaitResult();
		return pRecorder;
	}

	@Test
	public void postsDataAndDeliversBody()
	{
		Recorder pRecorder = post("k=v");
		assertEquals(Arrays.asList(NetConfig.ERROR_CODE_NONE), pRecorder.codes);
		assertEquals("got k=v", pRecorder.text());
		assertFalse(pRecorder.blocks.isEmpty());
		assertEquals("got k=v", new String(pRecorder.blocks.get(0)));
	}

	@Test
	public void failureAfterSuccessHasNoBody()
	{
		assertEquals("got a=1", post("a=1").text());
		mStatus = 404;
		Recorder pRecorder = post("a=2");
		// On HTTPS a 404 gives ERROR_CODE_UNKNOWN, not ERROR_CODE_NOT_FOUND as over HTTP, and no
		// body is carried over from the earlier success.
		assertEquals(Arrays.asList(NetConfig.ERROR_CODE_UNKNOWN), pRecorder.codes);
		assertNull(pRecorder.body);
	}

	@Test
	public void cancelInFlightGivesCanceled() throws Exception
	{
		List<Integer> pCodes = new CopyOnWriteArrayList<>();
		HttpsImpl pImpl = new HttpsImpl(new TaskObserver()
		{
			public void onNewData(NetTask aTask, byte[] aBlock, int nCurrent, int nTotal) { }
			public void onResult(NetTask aTask, byte[] aData, int aErrorCode) { pCodes.add(aErrorCode); }
		});
		NetTask pTask = new NetTask("127.0.0.1/slow", mServer.getAddress().getPort(), 2,
				NetConfig.PROTOCOL_HTTPS, NetConfig.HTTP_POST);
		pTask.setData("a=1");
		// sendTask blocks until the exchange ends, so it runs on its own thread while this thread
		// cancels.
		Thread pThread = new Thread(() -> pImpl.sendTask(pTask));
		pThread.start();
		assertTrue(mArrived.await(10, TimeUnit.SECONDS));
		// The cancel comes after the server has the request but before it answers; the release
		// then lets the answer go, and the only code reported must be ERROR_CODE_CANCELED.
		pImpl.doCancel();
		mRelease.countDown();
		pThread.join(10000);
		assertEquals(Arrays.asList(NetConfig.ERROR_CODE_CANCELED), pCodes);
	}
}
