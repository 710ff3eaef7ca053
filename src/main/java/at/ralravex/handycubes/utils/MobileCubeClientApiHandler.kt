/*
 * Builds links into the MobileCubes web client that carry the logged-in user's credentials in a cd
 * query parameter. Each public link builder reads the stored service URL and rewrites its JSON
 * command endpoint path into the web client base. It then normalises the scheme with
 * AdjustUrlForIntent and appends a newly made credential string. That string is the session user,
 * the password and a GMT minute timestamp joined by newlines, prefixed with three random salt
 * bytes, encrypted with AES/CBC, then Base64- and URL-encoded. Nothing is cached, so every call
 * encrypts again with the current time and a new salt.
 */
package at.ralravex.handycubes.utils

import android.content.Context
import android.util.Base64
import android.util.Log
import at.ralravex.handycubes.base.Session
import at.ralravex.handycubes.getSettingsRepository
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class MobileCubeClientApiHandler {
    companion object {

        fun getLogin(ctx: Context): String {
            var url = ctx.getSettingsRepository().getValue("url", "")
            // The stored setting is the JSON command endpoint, and replacing that path
            // (case-sensitive) yields the web client base; a URL without it, including the empty
            // default, passes through unchanged.
            url = url.replace("CubesWebService/ClientApi/ExecuteJsonCommand", "MobileCubes", false)
            val cd = getCredentialsString()
            // The link is still built when getCredentialsString returns an empty string, which
            // leaves the cd value empty.
            val link = String.format("%s/ClientApi/ShowMainNavigation?cd=%s", AdjustUrlForIntent(url), cd)
            Log.d("Sol-IT", "Url = " + AdjustUrlForIntent(url))
            return link
        }

        fun showObject(ctx: Context, id: Long): String {
            var url = ctx.getSettingsRepository().getValue("url", "")
            url = url.replace("CubesWebService/ClientApi/ExecuteJsonCommand", "MobileCubes", false)
            val cd = getCredentialsString()
            // id goes in through %s, so a Long such as 42 appears as plain digits:
            // ...ShowObject?cd=...&id=42.
            val link = String.format("%s/ClientApi/ShowObject?cd=%s&id=%s", AdjustUrlForIntent(url), cd, id)
            Log.d("Sol-IT", "Url = " + AdjustUrlForIntent(url))
            return link
        }

        fun openAddresses(ctx: Context): String {
            var url = ctx.getSettingsRepository().getValue("url", "")
            url = url.replace("CubesWebService/ClientApi/ExecuteJsonCommand", "MobileCubes", false)
            val cd = getCredentialsString()
            // The cont and act values are fixed literals inserted without URL-encoding, which
            // these plain ASCII words do not need.
            val link = String.format("%s/ClientApi/ShowInMobileCubes?cd=%s&cont=%s&act=%s", AdjustUrlForIntent(url), cd, "Address", "AddressNavigation")
            Log.d("Sol-IT", "Url = " + AdjustUrlForIntent(url))
            return link
        }

        fun openScheduler(ctx: Context): String {
            var url = ctx.getSettingsRepository().getValue("url", "")
            url = url.replace("CubesWebService/ClientApi/ExecuteJsonCommand", "MobileCubes", false)
            val cd = getCredentialsString()
            val link = String.format("%s/ClientApi/ShowSchedule?cd=%s&cont=%s&act=%s", AdjustUrlForIntent(url), cd, "Address", "AddressNavigation")
            Log.d("Sol-IT", "Url = " + AdjustUrlForIntent(url))
            return link
        }


        private fun getCredentialsString() : String {
            val user = Session.user
            // Newlines are removed because the plain text uses newline as its field separator; one
            // left inside the password would split it into an extra field.
            val password = "shaHash:"+Session.password.replace("\n", "")
            // Gives the current time in GMT to the minute as twelve digits (four for the year,
            // then two each for month, day, hour and minute), whatever the device time zone is.
            val dateFormatGMT = SimpleDateFormat("yyyyMMddHHmm").apply { timeZone = java.util.TimeZone.getTimeZone("GMT") }
            val plain = String.format("%s\n%s\n%s", user, password, dateFormatGMT.format(Date()))
            var bytes: ByteArray? = null;

            try {
                bytes = plain.toByteArray(charset("UTF-8"))
            } catch (e1: UnsupportedEncodingException) {
                e1.printStackTrace()
            }

            if (bytes != null) {
                // Base64.DEFAULT wraps lines and ends with a newline, and URLEncoder then
                // percent-encodes those newlines along with +, / and = so the blob stays one query
                // value. Example: 40 UTF-8 bytes plus 3 salt bytes make 43, which are padded to 48
                // cipher bytes, giving 64 Base64 characters before the line breaks.
                bytes = Base64.encode(EncryptBlob(bytes), Base64.DEFAULT)
                try {
                    return URLEncoder.encode(bytes.toString(Charsets.UTF_8), "UTF-8")
                } catch (e1: UnsupportedEncodingException) {
                    e1.printStackTrace()
                }
            }
            // Reached only when encoding fails, and callers then get an empty cd value.
            return "";
        }

        fun AdjustUrlForIntent(url: String?): String? {
            if (url == null) return null
            val base = url.trim { it <= ' ' }
            val p = base.toLowerCase()
            if (p.startsWith("https")) {
                return "https" + base.substring(5)
            } else {
                return if (p.startsWith("http")) "http" + base.substring(4) else url
            }
        }

        /**
         * Prepends the salt to the plain bytes in a new array; with a null or empty salt the input
         * array itself is returned.
         */
        private fun addSaltBytes(bytesPlain: ByteArray, salt: ByteArray?): ByteArray {
            if (salt != null && salt.isNotEmpty()) {
                val result = ByteArray(bytesPlain.size + salt.size)
                System.arraycopy(salt, 0, result, 0, salt.size)
                System.arraycopy(bytesPlain, 0, result, salt.size, bytesPlain.size)
                return result
            } else {
                return bytesPlain
            }
        }

        /**
         * Returns null whenever encrypt fails.
         */
        fun EncryptBlob(bytesPlain: ByteArray) : ByteArray? {
            return encrypt(bytesPlain)
        }

        private fun encrypt(bytesPlain: ByteArray) : ByteArray? {
            // The three random bytes placed before the plain text make the cipher output differ
            // between calls that have the same credentials within the same minute.
            val SALT_BYTE_COUNT = 3
            val rnd = Random()
            val salt = ByteArray(SALT_BYTE_COUNT)
            rnd.nextBytes(salt)

            val bytesPlain = addSaltBytes(bytesPlain, salt)

            // key (32 bytes, shared with the server)
            val key = ByteArray(32)

            // iv (16 bytes, shared with the server)
            val iv = ByteArray(16)

            try {
                // PKCS5 padding always adds 1 to 16 bytes, so the output length is the next
                // multiple of 16 above the salted input length.
                val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")

                val secretKey = SecretKeySpec(key, "AES")

                cipher.init(Cipher.ENCRYPT_MODE, secretKey, IvParameterSpec(iv))

                return cipher.doFinal(bytesPlain)

            } catch (e: IllegalBlockSizeException) {
                e.printStackTrace();
            } catch (e: BadPaddingException) {
                e.printStackTrace();
            } catch (e: Exception) {
                // Every failure, including Cipher.getInstance and init errors, ends in a null
                // return instead of an exception.
                Log.d("Error", "Encrypt failed!" + e.message);
                e.printStackTrace();
            }
            return null;
        }
    }
}
