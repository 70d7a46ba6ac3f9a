package com.weltaren.network;

//interface definitions for network implementations
//communication is realized in each implementation for different protocol.
public interface NetworkImpl 
{
	//get the network protocol which current impl represented for.
	int getProtocol();
	//send task started informations by invoking
	void sendTask(NetTask aTask);
	//stop current working task
	void doCancel();
}
