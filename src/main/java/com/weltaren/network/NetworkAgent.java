package com.weltaren.network;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.weltaren.utils.Logger;

import java.lang.reflect.Constructor;
import java.util.Vector;

/**
 * Keeps NetTask objects in a priority queue and runs one at a time. Events are handled on its own
 * looper thread, and finished tasks are pooled for obtainTask.
 */
public final class NetworkAgent 
{
	private static final int KEventNone     = 0xff00;
	private static final int KEventSendTask = 0xff01;
	private static final int KEventTimeout  = 0xff02; //task timeout event

	private LooperThread mLooper;
	private EventHandler mHandler;
	private Vector<NetTask> mQueue;
	
	private Vector<NetTask> mRecycle;
	private NetTask mCurrent;
	private TaskRunner mRunner;
	private TaskObserver mObserver;
	
	public NetworkAgent()
	{
		initialize();
	}
	
	@Override
	public void finalize()
	{
		doStop();
	}
	
	public void doStop()
	{
		// Drops queued and current tasks first. The runner then cancels every implementation with
		// PROTOCOL_NONE before the looper is quit.
		doCancel(0);
		if (mRunner != null)
		{
			mRunner.doCancel(NetConfig.PROTOCOL_NONE);
			mRunner = null;
		}
		if (mLooper != null)
		{
			mLooper.doStop();
			mLooper.interrupt();
			mLooper = null;
		}
		mCurrent  = null;
		mObserver = null;
		if (mQueue != null)
		{
			mQueue.clear();
			mQueue = null;
		}
		if (mRecycle != null)
		{
			mRecycle.clear();
			mRecycle = null;
		}
	}
	
	public synchronized boolean addTask(NetTask aTask)
	{
		if (aTask == null) //invalid task..
		{
			return false;
		}
		String strHost = aTask.getHost();
		if (strHost == null || strHost.length() <= 0)
		{
			Logger.log("The host address for the task is empty",Log.ERROR);
			return false;
		}

		if (mQueue == null)
		{
			mQueue = new Vector<NetTask>();
		}
		
int nPriority = aTask.getPriority();
		
int nPos   = 0;
int nSize  = mQueue.size();

		//sort insert, descending sequence
for (int nIdx = nSize - 1; nIdx >= 0; nIdx--)
{
NetTask pEntry = mQueue.elementAt(nIdx);
if (pEntry != null)
{
int nCurPriority = pEntry.getPriority();
pEntry = null;
if (nCurPriority >= nPriority)
{
nPos = nIdx + 1;
break;
}
} // end if(pEntry != null)
} //end for(int nIdx = nSize - 1;nIdx >= 0;nIdx--)
		
if (nPos >= nSize)
{
mQueue.add(aTask);
}
else
{
mQueue.insertElementAt(aTask, nPos);
}
		
// Only a task placed at the head can outrank the running one, so preemption is checked only then.
boolean bCheckPriority = (nPos == 0);
sendNextTask(bCheckPriority);
		
		return true;
	} //end public boolean addTask(NetTask aTask)
	
	public boolean addNetworkImpl(NetworkImpl pImpl)
	{
		return (mRunner != null) ? (mRunner.addImpl(pImpl)) : false;
	}
	
	public synchronized NetTask obtainTask(String aHost,int aPort,int aType,
			                               int aProtocol,
			                               int aMethod,NetTask.IObserver aObserver)
	{
int     nSize  = (mRecycle != null) ? mRecycle.size() : 0;
NetTask pTask  = null;
		if (nSize > 0) //get recycle task.
		{
			// Pooled tasks are reused from the tail, last in first out. New tasks are marked
			// recyclable so that addRecycle takes them back.
			pTask = mRecycle.remove(nSize - 1); //remove tail...
			pTask.update(aHost, aPort, aType, aProtocol,aMethod,aObserver);
		}
		else
		{
		    pTask = new NetTask(aHost, aPort, aType, aProtocol,aMethod,aObserver);
		    pTask.setRecyclable(true);
		}
		
		return pTask;
	}
	
	private synchronized boolean sendNextTask(boolean bCheckPriority)
	{
		if (mRunner == null) return false;
		
int nCount = mQueue != null ? mQueue.size() : 0; 
		
		if (mCurrent != null)
		{
			boolean bKilled = false;
			if (bCheckPriority)
			{
				//filter with the priority!
				if (nCount > 0)
				{
					int nCurrent = mCurrent.getPriority();
					NetTask pFirst = mQueue.elementAt(0);
					int nFirst = pFirst.getPriority();
					pFirst = null;
					// The test is strictly greater, so an equal priority never preempts. The
					// preempted task gets handleData with null data and is cancelled; its onCancelled
					// pools it once its work has ended. The head task is started later on the looper
					// thread through KEventSendTask.
					if (nFirst > nCurrent) //new task has higher priority, cancel current working task 
					{
						if (mHandler != null)
						{
							mHandler.removeMessages(KEventTimeout);
						}
						mCurrent.handleData(null, mCurrent.getType(),NetConfig.ERROR_CODE_KILLED);
						mRunner.doCancel(mCurrent.getProtocol());
						mCurrent = null;
						bKilled  = true;
					}
				} //end if (nCount > 0)...
			} //end if (bCheckPriority)
			if (bKilled) //re send new task event...
			{
				// Posted without replacing, so at most one pending KEventSendTask exists at a
				// time.
				sendMessage(KEventSendTask,false,0);
				return false; //new task event is delay...
			}
		}//end if(mCurrent != null)
		
		//current is busy working, just waiting for it...
		if (mCurrent != null) 
		{
			sendMessage(KEventSendTask,false,0);
			return false;
		}
		//no waiting task in queue...
		if (nCount <= 0)
		{
			return false;
		}
		mCurrent = mQueue.remove(0); //remove head task from queue
		if (mCurrent == null) return false;

int nTimeoutMs = 60000;
		
		// Replacing any pending timeout restarts the 60000 ms window for the task just taken from
		// the head.
		sendMessage(KEventTimeout,true,nTimeoutMs);

		mRunner.feedTask(mCurrent);
		notifyAll(); //release locks...

		return true;
	} //end private boolean sendNextTask()
	
	private void sendMessage(int nMessageId,boolean bReplace,int nDelayMs)
	{
		// Messages are dropped until the looper thread has created mHandler, and again after
		// doStop.
		if (mHandler == null || mLooper == null)
		{
			return;
		}
		
		// With bReplace false, an id already pending is not queued again, so repeated requests
		// collapse into one event.
		if (bReplace)
		{
			mHandler.removeMessages(nMessageId);
		}
		boolean bExists = mHandler.hasMessages(nMessageId);
		if (!bExists)
		{
			Message msg   = Message.obtain();
			msg.what = nMessageId;

			mHandler.sendMessageDelayed(msg, nDelayMs);
			msg = null;
		} //end if(!bExists)
	} //end private void sendMessage(int nMessageId,boolean bReplace,int nDelayMs)
	
	public synchronized void doCancel(int nType)
	{
int nCount = (mQueue != null) ? mQueue.size() : 0;
// Walks backwards so that removing an entry does not shift the ones still to visit. An nType of 0
// or less cancels every queued task and the current one.
for (int nIdx = nCount - 1; nIdx >= 0; nIdx--)
{
NetTask pEntry = mQueue.elementAt(nIdx);
if (pEntry == null) continue;
if (nType <= 0 || pEntry.getType() == nType)
{
mQueue.remove(nIdx);
addRecycle(pEntry); //add it to recycle stack...
pEntry = null;
} //end if(nType <= 0 || pEntry.getType() == nType)
} //end for(int nIdx = nCount - 1;nIdx >= 0;nIdx--)
		
		//after cancel queue task, to cancel current locate task...
		if (nType <= 0 || (mCurrent != null && mCurrent.getType() == nType))
		{
			//do the cancel operation for this task
			if (mRunner != null)
			{
				mRunner.doCancel((mCurrent != null) ? mCurrent.getProtocol() : NetConfig.PROTOCOL_NONE);
			}
			if (mCurrent != null)
			{
				addRecycle(mCurrent);
				mCurrent = null;
			}
		}
	} //end public synchronized void doCancel(int nType)
	
	private void initialize()
	{
		mQueue   = null;
		mRecycle = null;
		mCurrent = null;
		
	    mLooper = new LooperThread();
	    mLooper.start();
		
	    mObserver = new TaskObserver()
	    {
			@Override
			public void onNewData(NetTask aTask, byte[] aBlock,
					int nCurrent,int nTotal)
			{
				if (aTask == null) return;
				if (mCurrent == null) return;
				int nType = aTask.getType();
				if (mCurrent.getType() != nType)
				{
					return;
				}
				
				aTask.handleData(aBlock, nCurrent, nTotal);
			}// end void onNewData(NetTask aTask,byte[] aBlock,int nCurrent,int nTotal)

			@Override
			public void onResult(NetTask aTask, byte[] aData, int aErrorCode)
			{
				if (aTask == null) return;

				aTask.mBytes  = aData;
				aTask.mErrCode = aErrorCode;
			}// end void onResult(NetTask aTask, byte[] aData, int aErrorCode)
	    }; //end new TaskObserver(){......
	    
	    mRunner = new TaskRunner(mObserver);
	}// end private void initialize()
	
	
	private synchronized void addRecycle(NetTask aTask)
	{
		// Tasks not marked recyclable are left alone and never cleared.
		if (aTask == null || !aTask.mRecyclable)
		{
			return;
		}
		//check existent first...
		int nSize = (mRecycle != null) ? mRecycle.size() : 0;
		for (int nIdx = 0; nIdx < nSize; nIdx++)
		{
			NetTask pEntry = mRecycle.elementAt(nIdx);
			// This is an identity check: the same object must be pooled only once.
			boolean bExists = (pEntry == aTask);
			pEntry = null;
			if (bExists) //exists pr object, just return
			{
				return;
			}
		} //end for(int nIdx = 0;nIdx < nSize;nIdx++)
		
		//release the members for refered objects
		aTask.clear();
		if (mRecycle == null)
		{
			mRecycle = new Vector<NetTask>();
		}
		mRecycle.add(aTask);
	} //end private void addRecycle(NetTask aTask)
	
	private void processEvent(int aEventId,Object aObject)
	{
		switch(aEventId)
		{
		   case KEventSendTask: //new task coming to queue...
			        sendNextTask(false);
			    break;
			case KEventTimeout:
				    if(mCurrent != null)
				    {
				    	// This also cancels every queued task of the same type as the timed-out
				    	// one.
				    	// The cancelled AsyncTask delivers nothing, so the timeout is told here.
				    	NetTask pTask = mCurrent;
				    	doCancel(pTask.getType()); //do the cancel operation...
				    	pTask.handleResult(null, pTask.getType(), NetConfig.ERROR_CODE_TIMEOUT);
				    }
				break;
		    default:
		    	break;
		} //end switch(aEventId)...
	} //end private void processEvent(int aEventId,Object aObject)
	
	private final class EventHandler extends Handler
	{
		private NetworkAgent mAgent;
		public EventHandler(NetworkAgent aAgent)
		{
		   mAgent = aAgent;	
		}
		public void handleMessage(Message aMessage)
		{
			if(aMessage == null) return;
			if(mAgent == null) return;
			mAgent.processEvent(aMessage.what, aMessage.obj);

			aMessage = null;
		}
	} //end inner class EventHandler extends Handler
	
	private final class LooperThread extends Thread
	{
	      Looper  mSelf = null;

	      @Override
	      public void run() //thread body method
	      {
	    	  // prepare must come before the EventHandler is built, because a Handler made without
	    	  // a Looper binds to the calling thread's looper. This is what makes processEvent run
	    	  // on this thread.
	    	  Looper.prepare(); //prepare to loop
	    	  mSelf    = Looper.myLooper(); //get self
	    	  NetworkAgent.this.mHandler = new EventHandler(NetworkAgent.this); //flush event.
	    	  Looper.loop(); //begin to loop
	      } //end public void run()
	      
	      public void doStop()
	      {
	    	  if(mSelf != null)
	    	  {
	    		  mSelf.quit();
	    		  mSelf = null;
	    	  }
	      }
	} //end LooperThread extends Thread

	
	/**
	 * Runs the current task on an AsyncTask. Built-in implementations are created on demand into
	 * mImpls; those added through addImpl live in mExtends.
	 */
	private final class TaskRunner
	{
		private Vector<NetworkImpl> mImpls;
		private Vector<NetworkImpl> mExtends;
		private AsyncTask<NetTask,Void,NetTask> mAsync;
		private TaskObserver mObserver;
		
		public TaskRunner(TaskObserver aObserver)
		{
			mObserver = aObserver;
			mImpls = new Vector<NetworkImpl>();
			mExtends = null;
		}
		
		public synchronized void feedTask(NetTask aTask)
		{
			if(aTask == null) return;
			
			mAsync = new AsyncTask<NetTask,Void,NetTask>()
			{
			     @Override
			     protected NetTask doInBackground(NetTask... aParams) 
			     {
			    	 NetTask pActive = aParams[0];
			    	 sendTask(pActive);

			    	 return pActive;
			     } //end protected NetTask doInBackground(NetTask...aParams)
			     
			     @Override
			     protected void onCancelled()
			     {
			    	 if(aTask == mCurrent) //for thread cancel operation
			    	 {
			    		 aTask.mCanceled = true;
			    	 }
			    	 addRecycle(aTask); //its work has ended, so it can be reused now.
			     }

			    @Override
			    protected void onPostExecute(NetTask aTask)
			    {
					// A preempted or cancelled task is no longer the current one: leave that alone.
					if(aTask != mCurrent) return;
					if(NetworkAgent.this.mHandler != null) //remove wait timeout event..
					{
						NetworkAgent.this.mHandler.removeMessages(KEventTimeout);
					}
					
			    	if(aTask != null && mCurrent != null)
			    	{
			    		int nType = aTask.getType();
			    		if(mCurrent.getType() == nType && !aTask.mCanceled)
			    		{
			   	    	   aTask.handleResult(aTask.mBytes, nType, aTask.mErrCode);
			    		}
			    		addRecycle(mCurrent); //release its resources.
			    	}//end if(aTask != null && mCurrent != null)...
			    	
			    	mCurrent = null;
			    	mAsync   = null;
			    	// Asks the looper thread for the next queued task once this one has finished.
			    	sendMessage(KEventSendTask,false,0); //for next task send...
			    } //end protected void onPostExecute(NetTask aTask)
			};//end new AsyncTask<NetTask,Void,NetTask>(){
			
			mAsync.execute(aTask); //start execution...
		} //end public synchronized void feedTask(NetTask aTask)
		
		public void doCancel(int aProtocol)
		{
			if(mAsync != null)
			{
				mAsync.cancel(true);
				mAsync = null;
			}
			
			if(mImpls == null) return;
int nSize = mImpls.size();
for(int nIdx = 0;nIdx < nSize;nIdx++)
{
NetworkImpl pEntry = mImpls.elementAt(nIdx);
if(pEntry == null) continue;
// PROTOCOL_NONE cancels every implementation in mImpls whatever its protocol.
if(NetConfig.PROTOCOL_NONE == aProtocol || pEntry.getProtocol() == aProtocol)
{
  pEntry.doCancel(); //do the cancel operation for each protocol...
}
} //end for(int nIdx = 0;nIdx < nSize;nIdx++)
	} //end public void doCancel(int aProtocol)
		
		public boolean addImpl(NetworkImpl pImpl)
		{
			if(pImpl == null) return false;
			int nNewProtocol = pImpl.getProtocol();
			// Protocols up to PROTOCOL_USER are refused here; HTTP, HTTPS and SOCK are built in. A
			// protocol already present in mExtends is refused as well.
			if(nNewProtocol <= NetConfig.PROTOCOL_USER)
			{
				Logger.log("Invalid type for extend!");
				return false;
			}

int     nProtocol = NetConfig.PROTOCOL_NONE;
NetworkImpl pEntry   = null;
if(mExtends != null)
{
int nSize = mExtends.size();
for(int nIdx = 0;nIdx < nSize;nIdx++)
{
pEntry   = mExtends.elementAt(nIdx);
nProtocol = (pEntry != null) ? pEntry.getProtocol() : NetConfig.PROTOCOL_NONE;
pEntry   = null;
if(nProtocol == nNewProtocol) //exists the implementation
{
Logger.log("Already exists!");
return false;
}
} //end for(int nIdx = 0;nIdx < nSize;nIdx++)
}
else
{
mExtends = new Vector<NetworkImpl>();
}

			return mExtends.add(pImpl);
		} //end public boolean addImpl(NetworkImpl pImpl)
		
		private void sendTask(NetTask aTask)
		{
			Logger.log("-- NetworkAgent sendTask --- ");

			int nProtocol = (aTask != null) ? (aTask.getProtocol()) : NetConfig.PROTOCOL_NONE;

			NetworkImpl pImpl = getImpl(nProtocol);
			if(pImpl != null)
			{
			    pImpl.sendTask(aTask);
			}
		} //end private void sendTask(NetTask aTask)
		
		private NetworkImpl getImpl(int aProtocol)
		{
			if(mImpls == null)
			{
				Logger.log("Implementation array is empty!");
				return null;
			}

			// Built-ins are searched before mExtends, so an extension never replaces a protocol
			// already in mImpls.
			NetworkImpl pImpl = searchImpl(aProtocol,mImpls);
			if(pImpl == null)
			{
				pImpl = searchImpl(aProtocol,mExtends);
			}
			if(pImpl == null)
			{
				// Implementations are loaded by class name from this package and need a public
				// constructor taking a TaskObserver. The instance is cached in mImpls, so it is
				// built only once.
				Package pPackage = getClass().getPackage();
			    String strPackage = (pPackage != null) ? pPackage.getName() : "com.weltaren.network";
			    
			    switch(aProtocol)
			    {
			       case NetConfig.PROTOCOL_HTTP:
			    	   pImpl = getNetworkImpl(strPackage+".HttpImpl");
			    	   break;
			    	   
			       case NetConfig.PROTOCOL_HTTPS:
			    	  pImpl = getNetworkImpl(strPackage+".HttpsImpl");
			    	  break;
			    	  
			       case NetConfig.PROTOCOL_SOCK:
			    	  pImpl = getNetworkImpl(strPackage+".SocketImpl");
			    	   break;
			           
			       default:
			    	   Logger.log("Invalid protocol type!",Log.ERROR);
			    	   break;
			    }
			    if(pImpl != null)
			    {
			    	mImpls.add(pImpl);
			    }
			} // end if(pImpl == null) //get it in extend table...
			
			return pImpl;
		} //end private NetworkImpl getImpl(int aProtocol)
		
		private NetworkImpl getNetworkImpl(String className){
			
			NetworkImpl impl = null;
			try {
				// Get the class
				Class cls = Class.forName(className);
				
				// Get the constructor of the class
				Constructor constructor = cls.getConstructor(TaskObserver.class);
				// Instantiate a new implementation object
				impl = (NetworkImpl) constructor.newInstance(mObserver);
				
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Returns null on any failure: a missing class, no such constructor, or a constructor
			// that throws.
			return impl;
			
		}
		
		private NetworkImpl searchImpl(int aProtocol,Vector<NetworkImpl> aVector)
		{
			int nSize = (aVector != null) ? aVector.size() : 0;
			for(int nIdx = 0;nIdx < nSize;nIdx++)
			{
				NetworkImpl pEntry = aVector.elementAt(nIdx);
				// Null entries read as PROTOCOL_NONE, so they never match a real protocol.
				int nProtocol = (pEntry != null)?(pEntry.getProtocol()):NetConfig.PROTOCOL_NONE;
				if(nProtocol == aProtocol) return pEntry;
			} //end for(int nIdx = 0;nIdx<nSize;nIdx++)
			
			return null;
		} //end private NetworkImpl searchImpl(int aProtocol,Vector<NetworkImpl> aVector)
		
	}//end inner class TaskRunner
	
	
}
