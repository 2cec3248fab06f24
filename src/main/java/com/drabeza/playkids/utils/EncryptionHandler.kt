/*
 * Chooses which AES key protects stored data and runs each encrypt and decrypt through
 * CipherHandler with that key. init must run first so the key exists. createKey, encrypt and
 * decrypt all test the same condition and read the "secret_key" preference each time, so a stored
 * wrapped key selects the software-key path. On that path each call fetches the RSA pair from
 * KeyStoreHandler and unwraps the AES key again before using it.
 */
package com.drabeza.playkids.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyPair
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.SecretKey

/**
 * On API 23 and above, data uses an AES key held in Android Keystore under alias "key". Below
 * that, a software AES key is wrapped with a Keystore RSA pair under the same alias and stored
 * base64 under "secret_key"; once stored, that key stays in use after an upgrade to API 23, so
 * data saved before it stays readable.
 */
class EncryptionHandler(val context: Context)
{
    companion object
	{
        const val AlgorithmAES = "AES"
        // One alias serves both paths: it holds an AES key when created on the Keystore path, or
        // an RSA pair when created on the wrapped-key path.
        const val Key = "key"
    }

    /**
     * This is the same preferences file SecureStoragePlugin writes its entries to.
     */
    private val SharedPreferenceName = "craftylands"
    private val SecretKey = "secret_key"
	private val keyStoreWrapper: KeyStoreHandler = KeyStoreHandler(context)

    fun init()
	{
		createKey()
	}

    private fun createKey()
	{
		// For example, on API 22 the condition is false and the wrapped-key path runs. On API 23
		// with no stored wrapped key, the Keystore AES key is used instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getEncryptionKey() == null)
			createAndroidSymmetricKey()

		else
			createDefaultSymmetricKey()
	}

    fun encrypt(data: String): String = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getEncryptionKey() == null)
        		    				    	encryptWithAndroidSymmetricKey(data)
        								 else
        								 	encryptWithDefaultSymmetricKey(data)

    @Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class,
            BadPaddingException::class, IllegalBlockSizeException::class)
    fun decrypt(data: String): String = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getEncryptionKey() == null)
    										decryptWithAndroidSymmetricKey(data)

    									else
    										decryptWithDefaultSymmetricKey(data)

    //region AES

    private fun createAndroidSymmetricKey()
	{
        val keystoreAndroidKey: SecretKey? = keyStoreWrapper.getAndroidKeyStoreSymmetricKey(Key)

        // The key is created only when the alias is empty, so repeated init calls keep the
        // existing key and earlier values stay readable.
        if (keystoreAndroidKey == null)
            keyStoreWrapper.createAndroidKeyStoreSymmetricKey(Key)
    }

    private fun encryptWithAndroidSymmetricKey(data: String): String
	{
        val secretKey: SecretKey? = keyStoreWrapper.getAndroidKeyStoreSymmetricKey(Key)
        val cipherHandler = CipherHandler(CipherHandler.TransformationSymmetric)

        return cipherHandler.encrypt(data, secretKey)
    }

    private fun decryptWithAndroidSymmetricKey(data: String): String
	{
        val secretKey: SecretKey? = keyStoreWrapper.getAndroidKeyStoreSymmetricKey(Key)
        val cipherHandler = CipherHandler(CipherHandler.TransformationSymmetric)

        return cipherHandler.decrypt(data, secretKey)
    }

    //endregion

    //region RSA

    private fun createDefaultSymmetricKey()
	{
        val keystoreAndroidKey: KeyPair? = keyStoreWrapper.getAndroidKeyStoreAsymmetricKeyPair(Key)

        // A new software key is generated and wrapped only when no RSA pair exists under the
        // alias; an existing pair leaves the stored wrapped key untouched.
        if (keystoreAndroidKey == null)
		{
            // This key exists only in memory; once wrapped, the base64 string in preferences is
            // its only persisted form.
            val secretKey: SecretKey = keyStoreWrapper.generateDefaultSymmetricKey()
            val asymmetricKeyPair:KeyPair = keyStoreWrapper.createAndroidKeyStoreAsymmetricKey(Key)

            val cipherHandler = CipherHandler(CipherHandler.TransformationAsymmetric)
            val wrappedKey = cipherHandler.wrapKey(secretKey, asymmetricKeyPair.public)

            putEncryptionKey(wrappedKey)
        }
    }

    private fun encryptWithDefaultSymmetricKey(data: String): String
	{
        val asymmetricKeyPair: KeyPair? = keyStoreWrapper.getAndroidKeyStoreAsymmetricKeyPair(Key)
        val encryptedWrappedSymmetricKey: String? = getEncryptionKey()
        // Requires the wrapped key written by createDefaultSymmetricKey; without it the !! throws
        // NullPointerException.
        val unwrappedKey: Key = CipherHandler(CipherHandler.TransformationAsymmetric).unwrapKey(encryptedWrappedSymmetricKey!!, AlgorithmAES, Cipher.SECRET_KEY, asymmetricKeyPair?.private)
        val defaultSymmetricKey: SecretKey = unwrappedKey as SecretKey

        return CipherHandler(CipherHandler.TransformationSymmetric).encrypt(data, defaultSymmetricKey)
    }

    private fun decryptWithDefaultSymmetricKey(data: String): String
	{
        val asymmetricKeyPair: KeyPair? = keyStoreWrapper.getAndroidKeyStoreAsymmetricKeyPair(Key)
        val encryptedWrappedSymmetricKey: String? = getEncryptionKey()
        // Decryption must unwrap the same stored key that encrypted the data; if the "secret_key"
        // entry changes, older values no longer decrypt correctly.
        val unwrappedKey: Key = CipherHandler(CipherHandler.TransformationAsymmetric).unwrapKey(encryptedWrappedSymmetricKey!!, AlgorithmAES, Cipher.SECRET_KEY, asymmetricKeyPair?.private)
        val defaultSymmetricKey: SecretKey = unwrappedKey as SecretKey

        return CipherHandler(CipherHandler.TransformationSymmetric).decrypt(data, defaultSymmetricKey)
    }

    //endregion

    private fun getEncryptionKey(): String?
	{
        val sharedPreferences: SharedPreferences? = context.getSharedPreferences(SharedPreferenceName, Context.MODE_PRIVATE)

        // Returns null until createDefaultSymmetricKey stores a wrapped key. On API 23 and above
        // that never happens, because that path runs there only when the entry already exists.
        return sharedPreferences?.getString(SecretKey, null)
    }

    private fun putEncryptionKey(key: String)
	{
        val sharedPreferences: SharedPreferences? = context.getSharedPreferences(SharedPreferenceName, Context.MODE_PRIVATE)

        // commit writes synchronously before returning, so the key is stored before init finishes.
        sharedPreferences?.edit()?.putString(SecretKey, key)?.commit()
    }
}
