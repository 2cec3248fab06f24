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
	 * Each call starts a new editor, and save() applies only the editor from the latest call.
	 */
	fun putString(key: String, data: String) {
		_editor = sharedPreferences?.edit()?.putString(key, data)
	}

	/**
	 * Returns null when the key is absent or no preferences were obtained.
	 */
	fun getString(key: String): String? {
		return sharedPreferences?.getString(key, null)
	}

	fun save() {
		_editor?.apply()
	}
}
