/*
 * Checks a purchase's signed JSON against its Base64 signature with an RSA public key.
 * verifyPurchase rejects empty inputs and has decodePublicKey turn the key text into an X.509 RSA
 * PublicKey. It then hands that key to verifySignature, which decodes the signature and runs a
 * SHA1withRSA check. Bad signature encoding, an unusable key or a failed check give false, while
 * an unparseable key spec surfaces as IOException and a missing algorithm as RuntimeException.
 */
package ru.zenvotia.callsblockerplus.billingrepo

import android.text.TextUtils
import android.util.Base64
import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import ru.zenvotia.callsblockerplus.utils.Logger

/**
 * Security-related methods for verifying purchase signatures on the device.
 */
object Security {

    /**
     * Verifies that the data was signed with the given signature.
     * @param base64PublicKey the base64-encoded public key to use for verifying.
     * @param signedData the signed JSON string (signed, not encrypted)
     * @param signature the signature for the data, signed with the private key
     */
    @Throws(IOException::class)
    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
        // All three inputs must be non-empty; any empty one returns false before any decoding or
        // key parsing.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            Logger.d("Purchase verification failed: missing data.")
            return false
        }
        // The IOException that decodePublicKey can throw is not caught here, so callers get it
        // instead of a false result.
        val key = decodePublicKey(base64PublicKey)
        return verifySignature(key, signedData, signature)
    }

    /**
     * Generates a PublicKey instance from a string containing the Base64-encoded public key.
     * @param encodedPublicKey Base64-encoded public key
     * @throws IOException if key specification is invalid
     */
    @Throws(IOException::class)
    private fun decodePublicKey(encodedPublicKey: String): PublicKey {
        return try {
            // The decoded bytes must form an X.509 SubjectPublicKeyInfo structure, or
            // generatePublic throws InvalidKeySpecException.
            val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
            val kf = KeyFactory.getInstance("RSA")
            kf.generatePublic(X509EncodedKeySpec(decodedKey))
        } catch (e: NoSuchAlgorithmException) {
            // Every Java platform must provide an RSA KeyFactory, so this case is wrapped as an
            // unchecked error rather than reported as a bad key.
            throw RuntimeException(e)
        } catch (e: InvalidKeySpecException) {
            val msg = "Invalid key specification: $e"
            Logger.e(msg)
            // Converted to IOException to match the method's declared failure, which
            // verifyPurchase passes on.
            throw IOException(msg)
        }
    }

    /**
     * Verifies that the signature matches the computed signature on the data.
     * Returns true if the data is correctly signed.
     *
     * @param publicKey public key associated with the developer account
     * @param signedData signed data
     * @param signature signature of the data
     * @return true if the data and signature match
     */
    private fun verifySignature(publicKey: PublicKey, signedData: String, signature: String): Boolean {

        // A malformed Base64 signature counts as a failed verification, not an error.
        val signatureBytes: ByteArray = try {
            Base64.decode(signature, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            Logger.e("Base64 decoding failed.")
            return false
        }

        try {
            val signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM)
            signatureAlgorithm.initVerify(publicKey)
            // Kotlin's toByteArray() encodes as UTF-8, so the verified bytes are the JSON's UTF-8
            // form; java.security.Signature needs initVerify, then update, then verify, in that
            // order.
            signatureAlgorithm.update(signedData.toByteArray())
            if (!signatureAlgorithm.verify(signatureBytes)) {
                Logger.d("Signature verification failed...")
                return false
            }
            return true
        } catch (e: NoSuchAlgorithmException) {
            // As in decodePublicKey, a missing algorithm escapes as a RuntimeException.
            throw RuntimeException(e)
        } catch (e: InvalidKeyException) {
            // An unsuitable key and a SignatureException both fall through to the false below.
            Logger.d("Invalid key specification.")
        } catch (e: SignatureException) {
            Logger.e("Signature exception.")
        }

        // Reached only after one of the two caught exceptions above.
        return false
    }

    /**
     * Base64-encoded RSA public key used to verify purchase signatures.
     */
    const val BASE_64_ENCODED_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAiFsMoCNn0KZMyqPgMDjaFAiC49tPpSDcjR6bIIHdh2mi+2KQsxEebb522xXhmqpyFf3sKQGFpEJrkefOk/cdHEUIzhDs0d0wJT5aCrdGUQ2W1pJRK1YdGag1rxgC21s45I12yKWV4TxZNn2z+jc21bXUhf4PTBea0IyjmCbZCyyBEOGItUiaNud3ULw+/3XZTLyqxOFicxdorku/JnJqLCyY0y02X85h8BfuMgDLrYOmcH9LveuqyFhlJfs9tjOUezb3MFSKq+QAX9IGWsDSkVtt72/+1HUYuBgwjYxGHeW5ARyxe5kZjRBZ0pqyzU63BEbNQKa998vCjuSLB+qtzwIDAQAB"

    /**
     * Signature algorithm
     */
    private const val SIGNATURE_ALGORITHM = "SHA1withRSA"

}
