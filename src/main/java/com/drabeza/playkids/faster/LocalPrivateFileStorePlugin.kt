package com.drabeza.playkids.faster

import android.content.Context
import android.content.SharedPreferences

import com.drabeza.playkids.voxel.plugins.UnityPlugin

object LocalPrivateFileStorePlugin : UnityPlugin() {

	const val LocalPrivateFileStoreSharedPrefName = "LocalPrivateFileStoreSharedPref"
	/**
	 * Resolved once when the object is first used. If activity is null then, every call here does
	 * nothing.
	 */
	val sharedPreferences = activity?.getSharedPreferences(LocalPrivateFileStoreSharedPrefName, Context.MODE_PRIVATE)
	var _editor: SharedPreferences.Editor? = null

	/**
	 * Adds to the pending editor, starting one when there is none; save() applies every value put since the last save.
	 */
	fun putString(key: String, data: String) {
		_editor = (_editor ?: sharedPreferences?.edit())?.putString(key, data)
	}

	/**
	 * Returns null when the key is absent or no preferences were obtained.
	 */
	fun getString(key: String): String? {
		return sharedPreferences?.getString(key, null)
	}

	fun save() {
		_editor?.apply()
		_editor = null
	}
}
