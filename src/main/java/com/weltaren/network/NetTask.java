/*
 * Describes one network request and forwards its outcome to an IObserver. Public setters configure
 * the target, headers, parameters, body, timeouts and flags, while the package-private fields and
 * getters are read by transports such as HttpImpl during the request. initialize restores all
 * defaults in one place and is shared by both constructors and update. clear drops the host, body
 * and map contents. handleData and handleResult forward to the observer and keep its exceptions
 * from reaching their caller.
 */
package com.weltaren.network;

import android.util.Log;

import com.weltaren.utils.Logger;
import com.weltaren.utils.ValueMap;

public class NetTask
{
    private String mHost;
    private int mPort;
    private int mType;
    private int mProxyPort;		// Proxy port
    private int mProtocol;		// NetConfig.PROTOCOL_HTTP / HTTPS / SOCK / USER
    private int mMethod;		// NetConfig.HTTP_GET / POST / STREAM
    private int mPriority;		// NetConfig.PRIORITY_NORMAL
    private String mProxyHost;	// Proxy server
    /**
     * Milliseconds at creation or last update, so tasks made in the same millisecond share an id.
     */
    private long mTaskId;		// Current system time
    private IObserver mObserver;
    private String mData;
    private ValueMap mParams;
    private ValueMap mProperties;

    /**
     * Raw POST body, which HttpImpl sends only when no parameter was added.
     */
    byte[] mBytes;
    String mUserAgent;
    int mErrCode;
    boolean mRecyclable;		// Can the class be reused
    boolean mNotifying;			// Whether received data blocks are notified
    boolean mKeepAlive;
    int mConnectingMs;
    int mReadingMs;
    /**
     * Set by HttpImpl.doCancel and reset only by initialize.
     */
    boolean mCanceled;			// Whether the task is canceled

    public interface IObserver
    {
        public void handleResult(byte[] aByteStream, int aTaskType, int aTaskCode);
        public void notifyData(byte[] aBytes, int aCurSize, int aDataSize);
    }

	public NetTask(String aHost, int aPort, int aType, int aProtocol, int aMethod)
	{
		initialize(aHost, aPort, aType, aProtocol, aMethod);
	}

	public NetTask(String aHost, int aPort, int aType, int aProtocol, int aMethod, IObserver aObserver)
	{
		initialize(aHost, aPort, aType, aProtocol, aMethod);
		// initialize clears mObserver, so the observer must be assigned after it.
		mObserver = aObserver;
	}

	/**
	 * Add Proxy Server
	 * @param strHost
	 * @param nPort
	 */
	public void setProxy(String strHost, int nPort)
	{
		mProxyHost = strHost;
		mProxyPort = nPort;
	}
	
	/**
	 * When specify the User-Agent, uses this method
	 * @param strUserAgent
	 */
	public void setUserAgent(String strUserAgent)
	{
		mUserAgent = strUserAgent;
	}

	void update(String aHost, int aPort, int aType, int aProtocol, int aMethod, IObserver aObserver)
	{
		initialize(aHost, aPort, aType, aProtocol, aMethod);
		mObserver = aObserver;
	}
	
	/**
	 * Initialization
	 * @param aHost
	 * @param aPort
	 * @param aType
	 * @param aProtocol
	 * @param aMethod
	 */
	private void initialize(String aHost, int aPort, int aType, int aProtocol, int aMethod)
	{
		mHost = aHost;
        mPort = aPort;
        mType = aType;
        mProtocol = aProtocol;
        mMethod = aMethod;
        mParams = null;
        mProperties = null;
        mObserver = null;

        // Default PRIORITY_NORMAL
        mPriority = NetConfig.PRIORITY_NORMAL;
        mBytes = null;
        mRecyclable = false;
        mConnectingMs = NetConfig.TIMEOUT_MS_CONNECTING;
        mReadingMs = NetConfig.TIMEOUT_MS_READING;
        mNotifying = false;
        mCanceled = false;
        mKeepAlive = false;
        // An empty proxy host with port 0 makes the transports connect directly.
        mProxyHost = "";
        mProxyPort = 0;
        // Passing null or an empty string to setUserAgent suppresses the User-Agent header in
        // HttpImpl and HttpsImpl.
        mUserAgent = "Dalvik/1.4.0 (Linux; U; Android)";// Default User-Agent
        makeTaskId();
	}
	
    public void setPriority(int priority)
    {
    	// Only NORMAL through MAX (2 to 3) are accepted; setPriority(1) or setPriority(5) leaves
    	// the current value unchanged.
    	if (priority >= NetConfig.PRIORITY_NORMAL
    	 && priority <= NetConfig.PRIORITY_MAX)
    	{
    		mPriority = priority;
    	}
    }

    public int getType()
    {
    	return mType;
    }

    // Defined connection timeout
    public void setConnectTimeout(int aMilliseconds)
    {
    	mConnectingMs = aMilliseconds;
    }

    // defined read timeout
    public void setReadTimeout(int aMilliseconds)
    {
    	mReadingMs = aMilliseconds;
    }

    // Whether received data blocks are notified
    public void setNotifying(boolean aNotifying)
    {
    	mNotifying = aNotifying;
    }

    // Keep the connection alive
    public void setKeepAlive(boolean aKeepAlive)
    {
    	mKeepAlive = aKeepAlive;
    }

    void setRecyclable(boolean aRecyclable)
    {
    	mRecyclable = aRecyclable;
    }

    long getTaskId()
    {
    	return mTaskId;
    }

    int getPriority()
    {
        return mPriority;
    }

    String getHost()
    {
        return mHost;
    }

    int getPort()
    {
    	return mPort;
    }

    String getProxyHost()
    {
    	return mProxyHost;
    }

    int getProxyPort()
    {
    	return mProxyPort;
    }

    int getProtocol()
    {
        return mProtocol;
    }
    
    String getParams()
    {
    	if (mParams == null)
    	{
    		return "";
    	}
    	
        // Empty string when no parameter was added; otherwise ValueMap.toString is called with "="
        // and "&", and HttpImpl puts the result into the query or body as it is.
        return mParams.toString("=", "&");
    }
    
    void handleData(byte[] aBlock, int nCurrent, int nTotal)
    {
    	// Observer exceptions are logged and swallowed here, and likewise in handleResult, so they
    	// never propagate to the caller.
    	try
    	{
    		if (mObserver != null)
        	{
    			// Block mode data stream
    			mObserver.notifyData(aBlock, nCurrent, nTotal);
        	}
    	} catch (Exception aException)
    	{
		   	Logger.log(aException.toString(), Log.ERROR);
		   	aException.printStackTrace();
        	
       }
    }    

    void handleResult(byte[] aData, int nType, int nErrCode)
    {
    	try
    	{
    		if (mObserver != null)
        	{
    			mObserver.handleResult(aData, nType, nErrCode);
        	}
    	} catch (Exception aException)
    	{
		   	Logger.log(aException.toString(), Log.ERROR);
		   	aException.printStackTrace();
		   	
    	}
    }
    
    int getMethod()
    {    	
    	return mMethod;
    }
    
    public void addParam(String aKey, String aValue)
	{
        if (mParams == null)
        {
        	// Created on first use; clear empties the map but keeps it, so later additions reuse
        	// it.
        	mParams = new ValueMap();
        }
        mParams.addValue(aKey, aValue);
    }

    public void addProperty(String aKey, String aValue)
	{
		if (mProperties == null)
		{
			mProperties = new ValueMap();
		}
		mProperties.addValue(aKey, aValue);
	}
    
    public ValueMap getProperties()
	{
		return mProperties;
	}
    
    public void setData(String strData)
    {
    	mData = strData;
    }
    
    public String getData()
    {
    	return mData;
    }
    
    public void setBytes(byte[] aData)
    {
    	mBytes = aData;
    }

    public void clear()
    {
    	// Observer, proxy, timeouts, flags and task id are kept; a null host makes
    	// HttpImpl.formatUrl return false when the port is positive.
    	mHost = null;
    	mData = null;
    	mBytes = null;

    	if (mParams != null)
    	{
    		mParams.clear();
    	}
    	
    	if (mProperties != null)
    	{
    		mProperties.clear();
    	}
    }
    
    private void makeTaskId()
    {
    	mTaskId = System.currentTimeMillis();
    }

    IObserver getObserver()
    {
    	return mObserver;
    }

}
