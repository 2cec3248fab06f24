/*
 * Creates and looks up keys in the Android Keystore under a caller-chosen alias, and also
 * generates software AES keys from the default provider. Lookups return null when the alias holds
 * nothing. Creation methods store the key in the Keystore and return it. The Keystore is opened
 * and loaded once per instance.
 */
package com.drabeza.playkids.utils

import android.content.Context
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.util.Calendar
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.security.auth.x500.X500Principal

class KeyStoreHandler(private val context: Context)
{
    private val Provider = "AndroidKeyStore"
    private val keyStore = createAndroidKeyStore()

    /**
     * Keystore entries carry no password, hence the null. The cast throws ClassCastException if
     * the alias holds an RSA private key.
     */
    fun getAndroidKeyStoreSymmetricKey(alias: String): SecretKey? = keyStore.getKey(alias, null) as SecretKey?

    fun getAndroidKeyStoreAsymmetricKeyPair(alias: String): KeyPair?
	{
        var keyPairAndroid: KeyPair? = null
        val privateKeyAndroid: PrivateKey? = keyStore.getKey(alias, null) as PrivateKey?
        val pubKeyAndroid: PublicKey? = keyStore.getCertificate(alias)?.publicKey

        // A pair is returned only when both the private key and its certificate's public key are
        // present; otherwise the result is null.
        if (privateKeyAndroid != null && pubKeyAndroid != null)
            keyPairAndroid = KeyPair(pubKeyAndroid, privateKeyAndroid)

        return keyPairAndroid
    }

    fun createAndroidKeyStoreSymmetricKey(alias: String): SecretKey
	{
        val secretKeyGenerator = KeyGenerator.getInstance(EncryptionHandler.AlgorithmAES, Provider)

		// The key accepts only CBC with PKCS7Padding, matching
		// CipherHandler.TransformationSymmetric. Keystore requires randomized encryption by
		// default, so on encrypt the IV must come from the cipher. KeyGenParameterSpec needs API
		// 23, which EncryptionHandler checks before this is reached.
		var builder = KeyGenParameterSpec.Builder(alias,
        											 KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
											.setBlockModes("CBC")
										 	.setEncryptionPaddings("PKCS7Padding")

        secretKeyGenerator.init(builder.build())

        return secretKeyGenerator.generateKey()
    }

    fun createAndroidKeyStoreAsymmetricKey(alias: String): KeyPair
	{
        val keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, Provider)

        // KeyGenParameterSpec exists only from API 23, so older devices use KeyPairGeneratorSpec.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            initGeneratorWithKeyGenParameterSpec(keyPairGenerator, alias)

        else
            initGeneratorWithKeyPairGeneratorSpec(keyPairGenerator, alias)

        return keyPairGenerator.generateKeyPair()
    }

    fun generateDefaultSymmetricKey(): SecretKey
	{
        // No provider is named, so the key is generated in software and is not stored in the
        // Keystore.
        val keyGenerator = KeyGenerator.getInstance(EncryptionHandler.AlgorithmAES)

        return keyGenerator.generateKey()
    }

    private fun initGeneratorWithKeyPairGeneratorSpec(generator: KeyPairGenerator, alias:String)
	{
		val startDate: Calendar = Calendar.getInstance()
		val endDate: Calendar = Calendar.getInstance()
		// The self-signed certificate is valid from the moment of creation until the same instant
		// 30 years later.
		endDate.add(Calendar.YEAR, 30)

		val builder = KeyPairGeneratorSpec.Builder(context)
										.setAlias(alias)
										.setSerialNumber(BigInteger.ONE)
										.setSubject(X500Principal("CN=$alias"))
										.setStartDate(startDate.time)
										.setEndDate(endDate.time)

		generator.initialize(builder.build())
    }

    private fun initGeneratorWithKeyGenParameterSpec(generator: KeyPairGenerator, alias: String)
	{
        // ECB with PKCS1Padding matches CipherHandler.TransformationAsymmetric, which wraps and
        // unwraps the AES key.
        var builder = KeyGenParameterSpec.Builder(alias,
        										  KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
											.setBlockModes("ECB")
											.setEncryptionPaddings("PKCS1Padding")

        generator.initialize(builder.build())
    }

    /**
     * AndroidKeyStore must be loaded, with a null parameter, before any entry can be read.
     */
    private fun createAndroidKeyStore(): KeyStore = KeyStore.getInstance(Provider).apply { load(null) }
}
