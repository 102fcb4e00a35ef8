/*
 * Holds a process-wide minimum log level that callers check before logging. It starts at VERBOSE,
 * so every level passes until setAppDefault takes the tag's level from Android.
 */
package com.elvivia.util;

import android.util.Log;

public final class LogLevel
{
	public static final int LOG_LEVEL_NONE = -1;
	
	public static int LOG_LEVEL = Log.VERBOSE;

	public static final boolean isLoggable(int lvl)
	{
		return LOG_LEVEL <= lvl;
	}

	// Sets the level to the lowest one enabled for the given tag
	public static final void setAppDefault(String appTag)
    {
		// Example: a tag left at Android's default INFO fails the VERBOSE and DEBUG checks, so
		// LOG_LEVEL becomes INFO.
		if( Log.isLoggable(appTag, Log.VERBOSE) )
		{
			LOG_LEVEL = Log.VERBOSE;
		} else
		if( Log.isLoggable(appTag, Log.DEBUG) )
		{
			LOG_LEVEL = Log.DEBUG;
		} else
		if( Log.isLoggable(appTag, Log.INFO) )
		{
			LOG_LEVEL = Log.INFO;
		} else
		if( Log.isLoggable(appTag, Log.WARN) )
		{
			LOG_LEVEL = Log.WARN;
		} else
		if( Log.isLoggable(appTag, Log.ERROR) )
		{
			LOG_LEVEL = Log.ERROR;
		} else
		if( Log.isLoggable(appTag, Log.ASSERT) )
		{
			LOG_LEVEL = Log.ASSERT;
		} else
		{
			LOG_LEVEL = LOG_LEVEL_NONE;
		}
    }
}
