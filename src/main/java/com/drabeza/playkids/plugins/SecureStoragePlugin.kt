/*
 * Gives the Unity plugin layer encrypted string storage. Values go through EncryptionHandler and
 * are kept as ciphertext in the private SharedPreferences file "craftylands". init must run while
 * activity is set and before any putString, because it assigns the lateinit handler and creates
 * the key. Each later call reopens the file from the current activity. When activity is null,
 * writes do nothing and reads come back as missing.
 */
package com.drabeza.playkids.plugins

import android.content.Context
import android.content.SharedPreferences
import com.drabeza.playkids.utils.EncryptionHandler
import com.drabeza.playkids.voxel.UnityPlayerActivity
import com.drabeza.playkids.voxel.plugins.UnityPlugin

object SecureStoragePlugin : UnityPlugin()
{
	/**
	 * EncryptionHandler keeps its wrapped key in this same file under "secret_key", so callers
	 * must not use that name as a key.
	 */
	private val sharedPreferenceName = "craftylands"
	lateinit var encryptionHandler: EncryptionHandler

	fun init()
	{
		activity?.apply {
			encryptionHandler = EncryptionHandler(this)
			encryptionHandler.init()
		}

		if(activity == null)
			System.out.print("[SecurityStoragePlugin] activity is null")
	}

	fun putString(key: String, data: String)
	{
		val encryptedData: String = encryptionHandler.encrypt(data)

		saveEncryptedData(key, encryptedData)
	}

	fun getString(key: String): String
	{
		val encryptedData: String? = getEncryptedData(key)

		// A missing key and any decryption failure come back as the same empty string. A failure
		// here includes a value with no IV separator or one written under another key.
		return try { if (encryptedData != null) encryptionHandler.decrypt(encryptedData) else "" }
		catch (ex: Exception) { "" }
	}

    fun getSharedPreferenceName(): String
	{
		return sharedPreferenceName
	}

	private fun getEncryptedData(key: String?): String?
	{
		val sharedPreferences: SharedPreferences? = activity?.getSharedPreferences(sharedPreferenceName, Context.MODE_PRIVATE)

		return sharedPreferences?.getString(key, null)
	}

	private fun saveEncryptedData(key: String, data: String)
	{
		val sharedPreferences: SharedPreferences? = activity?.getSharedPreferences(sharedPreferenceName, Context.MODE_PRIVATE)

		sharedPreferences?.edit()?.putString(key, data)?.commit()
	}

	fun save()
	{
		val sharedPreferences: SharedPreferences? = activity?.getSharedPreferences(sharedPreferenceName, Context.MODE_PRIVATE)

		// Commits an empty edit, so nothing new is written; each put and remove has already
		// committed its own change synchronously.
		sharedPreferences?.edit()?.commit()
	}

	fun remove(key: String)
	{
		val sharedPreferences: SharedPreferences? = activity?.getSharedPreferences(sharedPreferenceName, Context.MODE_PRIVATE)

		sharedPreferences?.edit()?.remove(key)?.commit()
	}
}
