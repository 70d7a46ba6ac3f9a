/*
 * Sends a task over HTTPS, reusing HttpImpl's URL building, block reading, result reporting and
 * cancel flag while replacing the request itself. Every task goes out as a form-encoded POST whose
 * body is the task's data string, whatever method the task names, and only a 200 reply is read.
 * mHttpsConn and the inherited mConnection refer to the same connection, so readBlocks can take
 * the content length from it.
 */
package com.weltaren.network;

import android.text.TextUtils;

import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpsImpl extends HttpImpl
{
    private HttpsURLConnection mHttpsConn = null;

    public HttpsImpl(TaskObserver aObserver)
    {
    	super(aObserver);
    }

    @Override
    public int getProtocol()
    {
		return NetConfig.PROTOCOL_HTTPS;
    }

    @Override
    public void sendTask(NetTask aTask)
    {
    	if (null == aTask)
    	{
    		return;
    	}
    	
    	mCurTask = aTask;
    	mOutputStream = null;
    	mInputStream = null;
    	mByteStream = null;
    	boolean bRet = false;

    	int nErrCode = NetConfig.ERROR_CODE_UNKNOWN;
		try
		{
			if (!formatUrl(aTask, "https://"))
			{
				return;
			}
	    	
			mHttpsConn = null;
			// getConnection returns null if the URL is not https or cannot be opened, because the
			// failing cast sits inside its try; the next call then throws into the catch.
			mConnection = mHttpsConn = getConnection(mUrl, aTask.getProxyHost(), aTask.getProxyPort());
			mHttpsConn.setDoInput(true);
			mHttpsConn.setDoOutput(true);
			if (!TextUtils.isEmpty(aTask.mUserAgent))
            {
				mHttpsConn.setRequestProperty("User-Agent", aTask.mUserAgent);
	        }
			
			mHttpsConn.setRequestMethod("POST");
			mHttpsConn.setRequestProperty("Content-Type","application/x-www-form-urlencoded;Charset=UTF-8");
			String strData = aTask.getData();
			// getBytes uses the platform default charset; this class sends neither the task's
			// params nor its mBytes.
			byte[] aBytes = (strData != null ? strData.getBytes() : null);
			strData = null;
			int nLength = (aBytes != null ? aBytes.length : 0);
			if (nLength > 0)
			{
				mHttpsConn.setRequestProperty("Content-Length", String.valueOf(nLength));
			}
	        
	        mHttpsConn.connect();
	        // With no data nothing is written and mOutputStream stays null, so cleanup has nothing
	        // to flush.
	        if (nLength > 0)
	        {	        	
		        mOutputStream = new DataOutputStream(mHttpsConn.getOutputStream());
		        mOutputStream.write(aBytes);
		        mOutputStream.flush();
	            aBytes = null;
	        }
	        
	        // Unlike HttpImpl, 206 is not success and no code is mapped, so any non-200 reply
	        // reports ERROR_CODE_UNKNOWN with no data.
	        bRet = mHttpsConn.getResponseCode() == HttpsURLConnection.HTTP_OK;
	        if (bRet)
			{
				mInputStream = mHttpsConn.getInputStream();
				readBlocks(mInputStream, aTask);
				nErrCode = NetConfig.ERROR_CODE_NONE;
			}
	        
		} catch (Exception exp)
		{
			exp.printStackTrace();
			bRet = false;
			nErrCode = NetConfig.ERROR_CODE_EXCEPTION;
		} finally
		{
			try
			{
				// As in HttpImpl, doCancel only turns ERROR_CODE_NONE into ERROR_CODE_CANCELED.
				if (bRet && aTask.mCanceled)
				{
					nErrCode = NetConfig.ERROR_CODE_CANCELED;
				}
				handleResult(aTask, mByteStream, nErrCode);
				cleanup();
			} catch (Exception exp)
			{
				exp.printStackTrace();
			}
		}
    }

    /**
     * Flushes and closes the request stream here because sendTask leaves it open. mByteStream is
     * not touched; sendTask resets it.
     */
    @Override
    protected synchronized void cleanup() throws Exception
    {
    	if (null != mOutputStream)
		{
			mOutputStream.flush();
			mOutputStream.close();
			mOutputStream = null;
		}
		
		if (null != mInputStream)
		{
        	mInputStream.close();
        	mInputStream = null;
		}
		
		if (mHttpsConn != null)
		{
			mHttpsConn.disconnect();
		}

		mCurTask = null;
    }

    /**
     * Hides HttpImpl's private method of the same name and applies the same proxy rule: a
     * non-empty host and a positive port.
     */
    private static HttpsURLConnection getConnection(String strUrl, String strProxyHost, int nProxyPort)
	{
		HttpsURLConnection pConnection = null;
		URL pUrl = null;
		try
		{
			pUrl = new URL(strUrl);
			if (strProxyHost != null && strProxyHost.length() > 0 && nProxyPort > 0)
			{
				InetSocketAddress pAddress = new InetSocketAddress(strProxyHost, nProxyPort);
				Proxy pProxy = new Proxy(Proxy.Type.HTTP, pAddress);
				pConnection = (HttpsURLConnection) pUrl.openConnection(pProxy);
				pAddress = null;
				pProxy = null;
			} else
			{
				pConnection = (HttpsURLConnection) pUrl.openConnection();
			}
		} catch (Exception exp)
		{
			exp.printStackTrace();
			pConnection = null;
		}
		pUrl = null;
		return pConnection;
	}
}
