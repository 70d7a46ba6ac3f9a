/*
 * Collects what one task reports: every result code and the last body from handleResult, and a
 * copy of each block with its {current, total} pair from notifyData. The lists are copy-on-write
 * and the body is volatile because the calls come from threads other than the test's. await runs
 * the Robolectric main looper so that results posted there are delivered.
 */
package com.weltaren.network;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** A task's observer for the tests: keeps what the agent reports, from any thread. */
final class Recorder implements NetTask.IObserver
{
	final List<Integer> codes = new CopyOnWriteArrayList<>();
	final List<byte[]> blocks = new CopyOnWriteArrayList<>();
	final List<int[]> notices = new CopyOnWriteArrayList<>(); // {aCurSize, aDataSize} per notifyData
	volatile byte[] body;

	@Override
	public void handleResult(byte[] aByteStream, int aTaskType, int aTaskCode)
	{
		body = aByteStream;
		codes.add(aTaskCode);
	}

	@Override
	public void notifyData(byte[] aBytes, int aCurSize, int aDataSize)
	{
		if (aBytes != null) blocks.add(aBytes.clone());
		// A notice is logged even with a null block, as with the {1, ERROR_CODE_KILLED} sent on
		// preemption.
		notices.add(new int[] {aCurSize, aDataSize});
	}

	String text()
	{
		return body == null ? null : new String(body);
	}

	/** Runs the main looper, where results are delivered, until the condition holds. */
	static void await(BooleanSupplier aDone)
	{
		long nEnd = System.currentTimeMillis() + 15000;
		while (!aDone.getAsBoolean())
		{
			shadowOf(Looper.getMainLooper()).idle();
			// The test fails after 15 seconds, and the looper is idled on every pass, including
			// the last.
			if (System.currentTimeMillis() > nEnd) fail("timed out");
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
	}

	void awaitResult()
	{
		await(() -> !codes.isEmpty());
	}
}
