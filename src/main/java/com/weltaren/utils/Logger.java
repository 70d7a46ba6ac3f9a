/*
 * Routes every message to android.util.Log under one fixed tag, at debug priority unless a
 * priority is given.
 */
package com.weltaren.utils;

import android.util.Log;

/**
 * Writes the library's messages to android.util.Log under one tag.
 */
public final class Logger
{
	private static final String TAG = "weltaren";

	private Logger()
	{
	}

	public static void log(String strMessage)
	{
		log(strMessage, Log.DEBUG);
	}

	// nPriority is android.util.Log's priority, such as Log.ERROR
	public static void log(String strMessage, int nPriority)
	{
		// String.valueOf prints a null message as "null" instead of passing null on.
		Log.println(nPriority, TAG, String.valueOf(strMessage));
	}
}
