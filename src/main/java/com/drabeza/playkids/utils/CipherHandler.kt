/*
 * Wraps one reusable javax.crypto Cipher for a fixed transformation. encrypt and decrypt carry the
 * IV alongside the ciphertext in one base64 string, while wrapKey and unwrapKey protect one key
 * with another. Every call re-initialises the same Cipher, so calls on one instance must not
 * overlap.
 */
package com.drabeza.playkids.utils

import android.util.Base64
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.spec.IvParameterSpec

class CipherHandler(transformation: String)
{
    companion object
	{
		// Base64 output never contains this character, so a string built by encrypt splits into
		// exactly two parts.
		const val IvSeparator = "]"

        // These must match the block mode and padding allowed on the Keystore keys in
        // KeyStoreHandler: CBC with PKCS7Padding here, and ECB with PKCS1Padding for RSA.
        const val TransformationSymmetric = "AES/CBC/PKCS7Padding"
		const val TransformationAsymmetric = "RSA/ECB/PKCS1Padding"
    }

    private val cipher: Cipher = Cipher.getInstance(transformation)

    fun encrypt(data: String, key: Key?): String
    {
		// No IV is passed, so the cipher generates a fresh one, and the result has the form
		// "<base64 IV>]<base64 ciphertext>".
		cipher.init(Cipher.ENCRYPT_MODE, key)

        return "${Base64.encodeToString(cipher.iv, Base64.DEFAULT)}$IvSeparator${Base64.encodeToString(cipher.doFinal(data.toByteArray()), Base64.DEFAULT)}"
    }

    @Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class,
            BadPaddingException::class, IllegalBlockSizeException::class)
    fun decrypt(data: String, key: Key?): String
    {
		val textEncrypted:List<String> = data.split(Regex(IvSeparator))

		if (textEncrypted.size != 2)
			throw IllegalArgumentException("No IV with it.")

		val spec = IvParameterSpec(Base64.decode(textEncrypted[0], Base64.DEFAULT))

		cipher.init(Cipher.DECRYPT_MODE, key, spec)

        // toByteArray and String(ByteArray) both use UTF-8 in Kotlin, so the text round-trips
        // unchanged.
        return String(cipher.doFinal(Base64.decode(textEncrypted[1], Base64.DEFAULT)))
    }

    fun wrapKey(keyToBeWrapped: Key, keyToWrapWith: Key?): String
    {
		cipher.init(Cipher.WRAP_MODE, keyToWrapWith)

        return Base64.encodeToString(cipher.wrap(keyToBeWrapped), Base64.DEFAULT)
    }

    fun unwrapKey(wrappedKeyData: String, algorithm: String, wrappedKeyType: Int, keyToUnWrapWith: Key?): Key
    {
		val decodedWrappedKeyData: ByteArray = Base64.decode(wrappedKeyData, Base64.DEFAULT)

		cipher.init(Cipher.UNWRAP_MODE, keyToUnWrapWith)

        return cipher.unwrap(decodedWrappedKeyData, algorithm, wrappedKeyType)
    }
}
