package com.drabeza.playkids.voxel.utils

import android.content.Context
import android.util.Log

import com.drabeza.playkids.voxel.R

object LogUtils {

	private val DEFAULT_TAG = "PlayKidsVoxel"

	/**
	 * Logs only when the debug_mode resource is true, so these calls are silent when it is false.
	 */
	fun i(context: Context?, message: String) {
		if (context != null && isDebugMode(context)) {
			Log.i(DEFAULT_TAG, message)
		}
	}

	fun d(context: Context?, message: String) {
		if (context != null && isDebugMode(context)) {
			Log.d(DEFAULT_TAG, message)
		}
	}

	fun e(context: Context?, message: String, throwable: Throwable) {
		if (context != null && isDebugMode(context)) {
			Log.e(DEFAULT_TAG, message, throwable)
		}
	}

	/**
	 * Null context, a missing resource value, or debug_mode false all turn logging off.
	 */
	private fun isDebugMode(context: Context?): Boolean {
		return context?.let { it.resources?.getBoolean(R.bool.debug_mode) } == true
	}

	//Use this method instead of d() for logs that you can expect to be available in a distributed (release) build.
	fun DebugLog(message: String) {
		//Use Log.isLoggable to ensure that debug logs are only available for the appropriate log level for the device.
		if (Log.isLoggable(DEFAULT_TAG, Log.DEBUG)) {
			Log.d(DEFAULT_TAG, message)
		}
	}


	//Use this method instead of d() for logs that you can expect to be available in a distributed (release) build.
	//Here the log tag is given by the caller.
	fun DebugLog(tag: String, message: String) {
		//Use Log.isLoggable to ensure that debug logs are only available for the appropriate log level for the device.
		if (Log.isLoggable(tag, Log.DEBUG)) {
			Log.d(tag, message)
		}
	}
}
