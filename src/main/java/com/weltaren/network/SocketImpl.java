package com.weltaren.network;

import android.util.Log;

import com.weltaren.utils.Logger;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Keeps one socket and reuses it while the host and port stay the same. It sends one task at a
 * time, and a polling ReaderThread picks up replies.
 */
public final class SocketImpl implements NetworkImpl 
{
	//connecting timeout  time value(unit:millisecond)
	private static final int SOCKET_TIMEOUT      = 10000;
	private static final int SOCKET_READ_TIMEOUT = 10000;//wait read data  time value(unit:millisecond)

	private Socket mSocket;
	private String mHost;
	private int    mPort;
	private NetTask mCurrent;
	//data notifier
	private NetTask mNotifier;
	private ReaderThread mReader;
	private TaskObserver mObserver;
	private OutputStream mOutputStream;
	private InputStream  mInputStream;
	
	public SocketImpl(TaskObserver aObserver)
	{
		mObserver = aObserver;
		mCurrent  = null;
		mReader   = null;
		mHost = "";
		mPort = 0;
	}
	
	@Override
	public int getProtocol() 
	{
		return NetConfig.PROTOCOL_SOCK;
	}

	@Override
	public void sendTask(NetTask aTask)
	{
	    Logger.log("-- SocketImpl sendTask --- ");

		if(aTask == null) return;
		if(mCurrent != null) return; //working task, not add current task.
		mCurrent = aTask;
		
		int nErrCode = 0;
		//if del Boolean(isConnected) check, that will lead this goto doInit() every time
		if (mSocket == null || !mSocket.isConnected() || !mHost.equals(aTask.getHost()) || mPort != aTask.getPort()) {
			try {
				doInit(aTask);
			} catch (Exception ex) {
				ex.printStackTrace();
				nErrCode = 1;
			} finally {
				// A connect failure is reported as error 1, and nothing is sent. mCurrent is cleared
				// so that the next sendTask is accepted.
				if (nErrCode != 0) {
					handleResult(mCurrent, null, nErrCode);
					mCurrent = null;
					return;
				}
			}
			Logger.log("-- doInit ok--");
		}
		mHost = aTask.getHost();
		mPort = aTask.getPort();

		//handler for input stream..
		if(mNotifier == null)
		{
			// mNotifier is a separate copy of the task's host, port, type, protocol, method and
			// observer. The reader thread keeps reporting incoming data to it after doSend clears
			// mCurrent.
			mNotifier = new NetTask(aTask.getHost(),aTask.getPort(),
					                 aTask.getType(),aTask.getProtocol(),
					                 aTask.getMethod(),
					                 aTask.getObserver());
		}
		else
		{
			mNotifier.update(aTask.getHost(), 
					          aTask.getPort(), 
					          aTask.getType(),
					          aTask.getProtocol(),
					          aTask.getMethod(), 
					          aTask.getObserver());
		}
		
		doSend();
	} //end public void sendTask(NetTask aTask)

	@Override
	public void doCancel()
	{
		try //do the cancel input stream and socket operation...
		{
			Logger.log("Cancel socket request");
			cleanup();
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
	} //end public void doCancel()
	
	private void handleResult(NetTask aTask,byte[] aData,int aErrorCode)
	{
		if(aTask == null || mObserver == null)
		{
			return;
		}
		mObserver.onResult(aTask, aData, aErrorCode);
	} //end private void handleResult(NetTask aTask,byte[] aData,int aErrorCode)
	
	private void doInit(NetTask aTask) throws Exception
	{
		if(aTask == null) throw new Exception();
		String strHost = aTask.getHost();
		int nPort      = aTask.getPort();
		//release resource first
		cleanup();

		InetAddress pServAddr = InetAddress.getByName(strHost);
		if(pServAddr == null) throw new Exception();
		mSocket = new Socket();
		// read timeout, until the reader sets its own
		mSocket.setSoTimeout(SOCKET_READ_TIMEOUT);
		// connect timeout, task value if set
		int nTimeout = aTask.mConnectingMs > 0 ? aTask.mConnectingMs : SOCKET_TIMEOUT;
		mSocket.connect(new InetSocketAddress(pServAddr, nPort), nTimeout);
	} //end private void doInit(NetTask aTask)
	
	private void doSend()
	{
		if(mCurrent == null) return;
		if(mSocket == null || !mSocket.isConnected()) return;

		int nErrCode = 0;
try
{
String strData = mCurrent.getData();
byte[] aBytes  = mCurrent.mBytes;

boolean bBytes = (aBytes != null && aBytes.length > 0);
boolean bData  = (strData != null && strData.length() > 0);

if(bBytes || bData)
{
if(mOutputStream == null)
{
mOutputStream = mSocket.getOutputStream();
}

// Raw bytes take precedence; string data is sent only when mBytes is empty.
if(bBytes)
  {
     mOutputStream.write(aBytes);
     Logger.log("--- do send aBytes size: " + aBytes.length);

     mOutputStream.flush(); //force no  cache!
  }
  else
  {
// An OutputStreamWriter with no charset encodes with the platform default.
OutputStreamWriter pOutputStream = new OutputStreamWriter(mOutputStream);
BufferedWriter pWriter = new BufferedWriter(pOutputStream);
pWriter.write(strData);
Logger.log("--- do send strData size : " + strData.getBytes().length);


//flush only, closing the writer would close the socket
pWriter.flush();
pWriter = null;
pOutputStream = null;
  }
}
aBytes = null;
strData = null;

doRecv();
// Success is reported as soon as the data is written, before any reply. Replies arrive later
// through mNotifier.
handleResult(mCurrent, null, NetConfig.ERROR_CODE_NONE);
}
catch(Exception exp)
{
    Logger.log(exp.toString(),Log.ERROR);
	exp.printStackTrace();
	// Send failures are reported as ERROR_CODE_EXCEPTION.
	nErrCode = NetConfig.ERROR_CODE_EXCEPTION;
}
finally
{
	if(nErrCode != 0)
	{
		handleResult(mCurrent, null, nErrCode);
	}
	// Cleared in every case so that the next sendTask is accepted.
	mCurrent = null;
}
	} //end private void doSend()
	
	private final class ReaderThread extends Thread
	{
	      @Override
	      public synchronized void run()
	      {
	    	int nErrCode = 0;
try
{
  // A reader that cleanup has dropped ends here, and leaves the next connection to its own reader.
  while(mSocket != null && mSocket.isConnected() && mReader == this)
    {
//begin recv data from service service
if(mInputStream == null)
{
mInputStream = mSocket.getInputStream();
mSocket.setSoTimeout(1); //a read waits at most 1 ms
}
byte[] aByteArray = null;
// Reads what available() reports. available() never shows the end of the stream, so when nothing
// is waiting, a read that times out after 1 ms looks for it; the thread then sleeps 40 ms.
int nAvailable = mInputStream.available();
int nLen = 0;
byte[] pBlock = new byte[Math.max(nAvailable, 1024)];
try
{
nLen = mInputStream.read(pBlock);
}
catch(SocketTimeoutException exp)
{
//nothing has come
}
if(nLen < 0) //the peer closed the connection: drop it, so that the next sendTask connects again
{
doCancel();
break;
}
if(nLen > 0)
{
Logger.log("SocketImpl doRecv nLen: " + nLen, Log.ERROR);

//bytes array output stream
ByteArrayOutputStream pByteStream = new ByteArrayOutputStream();
pByteStream.write(pBlock,0,nLen);
aByteArray = pByteStream.toByteArray();  
pByteStream.close();pByteStream = null;
}
//notify received data in real time.
if(mNotifier != null)
{
  // Called on every pass, with null data when nothing has arrived.
  mNotifier.handleData(aByteArray, mNotifier.getType(), -1); //real time notify...
}
if(nAvailable <= 0)
{
  sleep(40); //idle sleep time
}
}
}
catch(Exception exp)
{
exp.printStackTrace();
nErrCode = 1;
}
finally
{
// Any exception ends the loop and is reported as error 1. A reader that still serves the
// connection then drops it, so that the next sendTask connects again.
if(nErrCode != 0 && mNotifier != null)
{
  mNotifier.handleResult(null, mNotifier.getType(), nErrCode); //error notify.
}
if(nErrCode != 0 && mReader == this)
{
  doCancel();
}
}	
	      } //end public synchronized void run()
	} //end private final ReaderThread extends Thread
	
	private void doRecv()
	{
		if(mSocket == null || !mSocket.isConnected()) return;
		//begin recv data from service service
		if(mReader == null)
		{
			mReader = new ReaderThread();
			mReader.start();
		}
	} //end private void doRecv()
	
	private void cleanup() throws IOException
	{
		if(mSocket != null) //exist socket
		{
			mSocket.close();
			mSocket = null;
		}
		if(mInputStream != null)
		{
			mInputStream.close();
			mInputStream = null;
		}
		if(mOutputStream != null)
		{
			mOutputStream.close();
			mOutputStream = null;
		}
		if(mReader != null)
		{
			// Only the reference is dropped; the thread ends at its next pass.
			mReader = null;
		}
		//clear data handler..
		if(mNotifier != null)
		{
			mNotifier.clear();
			mNotifier = null;
		}
	}//end private void cleanup()
}
