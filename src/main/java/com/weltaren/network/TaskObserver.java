package com.weltaren.network;

// task  observer for network communication events
interface TaskObserver {

		// new data available for request task
		void onNewData(NetTask aTask, byte[] aBlock, int nCurrent, int nTotal);

		// last result received for current task
		void onResult(NetTask aTask, byte[] aData, int aErrorCode);


	}
