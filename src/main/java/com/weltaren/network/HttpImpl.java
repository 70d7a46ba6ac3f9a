/*
 * Sends one NetTask through HttpURLConnection and reports the outcome to a TaskObserver. sendTask
 * builds the URL with formatUrl and opens a connection through getConnection. It then sets headers
 * from the method and the task, writes any POST body, and on a 200 or 206 reply lets readBlocks
 * collect the body into mByteStream while reporting each block. Its finally block calls
 * handleResult and then cleanup, even after the early returns inside the try. The fields hold the
 * state of the request in progress and are reset at the start of each sendTask.
 */
package com.weltaren.network;

import android.text.TextUtils;
import android.util.Log;

import com.weltaren.utils.Logger;
import com.weltaren.utils.ValueMap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public class HttpImpl implements NetworkImpl
{
    protected String mUrl;
	protected HttpURLConnection mConnection;
    protected DataOutputStream mOutputStream;
    protected InputStream mInputStream;
    protected ByteArrayOutputStream mByteStream;
    protected TaskObserver mObserver;
    protected NetTask mCurTask;
    protected static final int mBlockSize = 1024; // 1KB

    public HttpImpl(TaskObserver aObserver)
    {
    	mObserver = aObserver;
    	mCurTask = null;
    }

    @Override
    public int getProtocol()
    {
    	return NetConfig.PROTOCOL_HTTP;
    }

    @Override
    public void sendTask(NetTask aTask)
    {
    	if (null == aTask)
    	{
    		return;
    	}
    	
    	// Published before any I/O so doCancel can flag this task while it runs; cleanup sets it
    	// back to null.
    	mCurTask = aTask;
    	mOutputStream = null;
        mInputStream = null;
        boolean bRet = false;
        mByteStream = null;

        // Stays ERROR_CODE_UNKNOWN on the early returns below and for unmapped response codes; a
        // return inside the try still runs the finally block, so the observer hears of the
        // failure.
        int nErrCode = NetConfig.ERROR_CODE_UNKNOWN;
        try
        {
        	if (!formatUrl(aTask, "http://"))
        	{
        		return;
        	}

            int nMethod = aTask.getMethod();
            boolean bPost = false;
            StringBuffer pBodyData = null;
            switch (nMethod)
            {
    	        case NetConfig.HTTP_GET:
    	        {
	        		String strParams = aTask.getParams();
	        		// getParams yields an empty string when no parameter was added, so such a GET
	        		// keeps the bare URL.
	        		if (strParams != null && strParams.length() > 0)
	        		{
	        			mUrl += "?" + strParams;
	        		}
	        		strParams = null;
		        	break;
    	        }

    	        case NetConfig.HTTP_POST:
    	        {
		        	// POST parameters are put in the request body
		        	bPost = true;
		        	pBodyData = new StringBuffer();
		        	// With no parameters this appends an empty string, which leaves nContentLength
		        	// at 0 and lets the raw mBytes body be sent instead.
		        	pBodyData.append(aTask.getParams());
		        	break;
    	        }

    	        case NetConfig.HTTP_STREAM:
    	        	break;

    	        default:
		        {
					Logger.log("Invalid Request, Method = " + nMethod);
		        	return;
		        }
            }

            Logger.log("HttpImpl getConnection: " + mUrl);
            mConnection = null;
            // getConnection returns null when the URL cannot be parsed or opened; the next call
            // then throws and the catch reports ERROR_CODE_EXCEPTION.
            mConnection = getConnection(mUrl, aTask.getProxyHost(), aTask.getProxyPort());
            mConnection.setDoInput(true);
            mConnection.setDoOutput(bPost);
            // Output is enabled and caching disabled only for POST; GET and STREAM may be answered
            // from the cache.
            mConnection.setUseCaches(!bPost);
            mConnection.setConnectTimeout(aTask.mConnectingMs);
            mConnection.setReadTimeout(aTask.mReadingMs);
            if (!TextUtils.isEmpty(aTask.mUserAgent))
            {
            	mConnection.setRequestProperty("User-Agent", aTask.mUserAgent);
	        }

            byte[] aBytes = aTask.mBytes;
            // StringBuffer length counts chars and writeBytes later sends one byte per char, so
            // the declared Content-Length matches the bytes written.
            int nContentLength = (null != pBodyData ? pBodyData.length() : 0);
            if (NetConfig.HTTP_GET == nMethod)
            {
	            // Transmit data in GET mode
	            mConnection.setRequestMethod("GET");
	            mConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            } else if (NetConfig.HTTP_POST == nMethod)
            {
	            mConnection.setRequestMethod("POST");
	            mConnection.setRequestProperty("Charset", "UTF-8");

	            // A parameter body takes precedence over mBytes; octet-stream and the Connection
	            // header are set only when the body comes from mBytes.
	            if (nContentLength > 0)
	            {
		            mConnection.setRequestProperty("Content-Length", nContentLength + "");
	            }else if (null != aBytes && aBytes.length > 0)
	            {
		            mConnection.setRequestProperty("Content-Type", "application/octet-stream");
		            mConnection.setRequestProperty("Connection", (aTask.mKeepAlive ? "Keep-Alive" : "close"));
	            }
            }

            // Applied after the built-in headers, so a property with the same key replaces, for
            // example, the default User-Agent; every header must be set before connect().
            ValueMap pProperties = aTask.getProperties();
			if (pProperties != null)
			{
				int nSize = pProperties.size();
				for (int nIdx=0; nIdx<nSize; ++nIdx)
				{
					ValueMap.Element pElement = pProperties.elementAt(nIdx);
					if (pElement != null)
					{
						mConnection.setRequestProperty(pElement.getKey(), pElement.getValue());
						pElement = null;
					}
				}
				pProperties = null;
			}

			mConnection.connect();

			if (NetConfig.HTTP_POST == nMethod)
            {
	            mOutputStream = new DataOutputStream(mConnection.getOutputStream());
	            if (nContentLength > 0)
	            {
	            	mOutputStream.writeBytes(pBodyData.toString());
		            pBodyData = null;
	            }
	            else
	            {
		            if (null != aBytes && aBytes.length > 0)
		            {
		            	mOutputStream.write(aBytes);
		            }
	            }
	            mOutputStream.flush();
	            // Closed here already, so cleanup only drops the reference.
	            mOutputStream.close();
            }
            
            aBytes = null;
            int nResponseCode = mConnection.getResponseCode();
            // Any other code skips readBlocks, leaving mByteStream null, so the observer receives
            // no data.
            bRet = (HttpURLConnection.HTTP_OK == nResponseCode || HttpURLConnection.HTTP_PARTIAL == nResponseCode);
			if (bRet)
            {
            	mInputStream = mConnection.getInputStream();
            	readBlocks(mInputStream, aTask);
            	nErrCode = NetConfig.ERROR_CODE_NONE;
        	} else
        	{
				switch (nResponseCode)
				{
					case HttpURLConnection.HTTP_NOT_FOUND:
						nErrCode = NetConfig.ERROR_CODE_NOT_FOUND;
						break;

			        case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
				        nErrCode = NetConfig.ERROR_CODE_TIMEOUT;
				        break;

			        case HttpURLConnection.HTTP_BAD_GATEWAY:
				        nErrCode = NetConfig.ERROR_CODE_BAD_GATEWAY;
				        break;

					default:
						break;
				}
        	}
        } catch (Exception aException)
        {
        	bRet = false;
        	Logger.log(aException.toString(), Log.ERROR);
        	aException.printStackTrace();
        	nErrCode = NetConfig.ERROR_CODE_EXCEPTION;
        } finally
        {
			try
			{
				// Check whether the mission is canceled
				if (bRet)
				{
					// readBlocks never checks mCanceled, so a canceled task still reads its whole
					// body; the flag only turns ERROR_CODE_NONE into ERROR_CODE_CANCELED, and
					// failures keep their own code.
					if (aTask.mCanceled)
					{
						nErrCode = NetConfig.ERROR_CODE_CANCELED;
					}
				}
				// Must precede cleanup, which closes and nulls mByteStream.
				handleResult(aTask, mByteStream, nErrCode);
        		cleanup();
			} catch (Exception exp)
			{
				exp.printStackTrace();
			}
        }
    }

    @Override
    public void doCancel()
    {
        // Only sets a flag; the connection stays open, and the flag matters only when sendTask
        // reaches its finally block after a successful read.
        if (null != mCurTask)
        {
        	mCurTask.mCanceled = true;
        }
    }

    protected void handleResult(NetTask aTask, ByteArrayOutputStream aOutput, int aErrorCode)
    {
    	if (null == aTask || null == mObserver)
    	{
    		return;
    	}

    	byte[] pResult = (null != mByteStream ? mByteStream.toByteArray() : null);
    	mObserver.onResult(aTask, pResult, aErrorCode);
    	pResult = null;
    }

    /**
     * 读取输入流
     * @param aInputStream
     * @param aTask
     * @throws Exception
     */
    protected synchronized void readBlocks(InputStream aInputStream, NetTask aTask) throws Exception
    {
    	if (null == aInputStream)
	    {
	    	return;
	    }

    	// getContentLength gives -1 when the server sends no length, and that -1 is passed to
    	// onNewData as the total.
    	int nTotalSize = mConnection.getContentLength();
    	mByteStream = new ByteArrayOutputStream();
    	
        int nLen = 0;
        int nCount = 0;
        byte[] pBlock = new byte[mBlockSize];
        while (-1 != (nLen = mInputStream.read(pBlock)))
        {
        	// Full blocks pass the shared buffer, which the next read overwrites, so an observer
        	// keeping a block must copy it; shorter reads get an exact-length copy.
        	byte[] pCopy = pBlock;

        	if (nLen < mBlockSize)
        	{
        		pCopy = new byte[nLen];
        		System.arraycopy(pBlock, 0, pCopy, 0, nLen);
        	}

        	// Write data in the output stream
            mByteStream.write(pCopy, 0, nLen);
            // Running total: a 2500-byte body read as 1024, 1024 and 452 bytes makes onNewData see
            // 1024, 2048 and 2500.
            nCount += nLen;
            if (null != mObserver)
            {
            	if (null != aTask && aTask.mNotifying)
            	{
	            	// Notify the task whose mNotifying is true
            		mObserver.onNewData(aTask, pCopy, nCount, nTotalSize);
            	}
            }
            pCopy = null;
        }
        pBlock = null;
    }

    protected synchronized void cleanup() throws Exception
    {
        if (null != mOutputStream)
        {
            mOutputStream = null;
        }

        if (null != mInputStream)
        {
	        mInputStream.close();
	        mInputStream = null;
        }

        if (null != mByteStream)
        {
	        mByteStream.close();
	        mByteStream = null;
        }

        if (null != mConnection)
        {
	        mConnection.disconnect();
        }

        // Clearing it keeps a later doCancel from flagging a task that has already finished.
        mCurTask = null; // MUST be reset to Null
    }

    /**
	 * @param strStart 协议前缀；EG:"http://"、"https://"、""
	 * @return boolean
	 */
    protected boolean formatUrl(NetTask aTask, String strStart)
	{
		// Only a positive port rebuilds the URL: the prefix is added unless the host already
		// starts with it (case ignored), and the port goes before the first path slash.
		mUrl = "";
		int nPort = aTask.getPort();
		if (nPort > 0)
		{
	        String strHost = aTask.getHost();
	        if (TextUtils.isEmpty(strHost))
	        {
	            return false;
	        }

	        if (null != strStart && strStart.length() > 0)
	        {
	        	boolean bAddPrefix = false;
	        	if (strHost.length() <= strStart.length())
	        	{
	        		bAddPrefix = true;
	        	} else
	        	{
			        String strPrefix = strHost.substring(0, strStart.length());
			        if (0 != strPrefix.compareToIgnoreCase(strStart))
			        {
				        bAddPrefix = true;
			        }
			        strPrefix= null;
	        	}

	        	if (bAddPrefix)
	        	{	        	
			        strHost = strStart + strHost;
	        	}
	        	strStart = null;
	        }
	
	        int nPos = strHost.indexOf("://");
	        nPos = strHost.indexOf("/", (nPos > 0 ? (nPos + 3) : 0));
			if (nPos > 0)
			{	        	
				mUrl = strHost.substring(0, nPos) + ":" + nPort + strHost.substring(nPos, strHost.length());
			} else
			{
				mUrl = strHost + ":" + nPort;
			}
			strHost = null;
		}

		// With a port of 0 or less the host is used exactly as given; a null or empty host then
		// makes getConnection fail rather than this method return false.
		if (mUrl.length() <= 0)
		{
			mUrl = aTask.getHost();
		}
		return true;
	}

	private static HttpURLConnection getConnection(String strUrl, String strProxyHost, int nProxyPort)
	{
		HttpURLConnection pConnection = null;
		URL pUrl = null;
		try
		{
			pUrl = new URL(strUrl);
			// A proxy is used only with a non-empty host and a positive port; NetTask's defaults
			// of "" and 0 give a direct connection.
			if (strProxyHost != null && strProxyHost.length() > 0 && nProxyPort > 0)
			{
				InetSocketAddress pAddress = new InetSocketAddress(strProxyHost, nProxyPort);
				Proxy pProxy = new Proxy(Proxy.Type.HTTP, pAddress);
				pConnection = (HttpURLConnection) pUrl.openConnection(pProxy);
				pAddress = null;
				pProxy = null;
			} else
			{
				pConnection = (HttpURLConnection) pUrl.openConnection();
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
