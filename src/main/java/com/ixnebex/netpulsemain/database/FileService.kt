/*
 * Stores two maps in the app's private files directory as AES-encrypted SealedObjects, written
 * with Java serialization. Each public save or get method pairs a fixed file name with
 * saveObjectToFile or getObjectFromFile. Those methods build the path and encrypt or decrypt
 * through getCipher. Reads return null when the file is missing or any step fails. Writes replace
 * the old file and log errors instead of throwing. One shared instance is created lazily by
 * getInstance.
 */
package com.ixnebex.netpulsemain.database

import android.content.Context
import com.ixnebex.netpulsemain.database.model.Result
import com.ixnebex.netpulsemain.utils.AppLogger
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.security.NoSuchAlgorithmException
import javax.crypto.Cipher
import javax.crypto.NoSuchPaddingException
import javax.crypto.SealedObject
import javax.crypto.spec.SecretKeySpec

class FileService(val context: Context) {

	/**
	 * The result of delete() is not checked, so a failed deletion goes unnoticed.
	 */
	private fun deleteFile(fileName: String) {
		val file = File(StringBuilder().apply {
			append(context.filesDir.absolutePath)
			append(File.separator)
			append(fileName)
		}.toString())

		if (file.exists()) {
			file.delete()
		}
	}

	private fun getObjectFromFile(fileName: String): Any? {
		var obj: Any? = null
		var fis: FileInputStream? = null
		var inputStream: ObjectInputStream? = null
		try {
			val file = File(StringBuilder().apply {
				append(context.filesDir.absolutePath)
				append(File.separator)
				append(fileName)
			}.toString())

			// A missing file gives null, the same as a failed read, so callers cannot tell the two
			// apart.
			if (file.exists().not()) return null

			fis = FileInputStream(file)
			inputStream = ObjectInputStream(fis)

			// Anything other than the SealedObject written by saveObjectToFile throws
			// ClassCastException, which is caught below and yields null.
			val sealedObj = inputStream.readObject() as SealedObject
			obj = sealedObj.decryptObject()
		} catch (e: Exception) {
			AppLogger.e(TAG, "getObjectFromFile() - $e")
			e.printStackTrace()
		} finally {
			// Errors while closing are ignored
			try {
				inputStream?.close()
				fis?.close()
			} catch (e: Exception) {
			}
		}

		return obj
	}

	private fun saveObjectToFile(obj: Any, fileName: String) {
		var fos: FileOutputStream? = null
		var outputStream: ObjectOutputStream? = null

		try {
			val file = File(StringBuilder().apply {
				append(context.filesDir.absolutePath)
				append(File.separator)
				append(fileName)
			}.toString())

			// The old file is removed before the new object is written, so a failure after this
			// point leaves no previous data behind.
			if (file.exists()) {
				file.delete()
			}
			file.createNewFile()

			fos = FileOutputStream(file)
			outputStream = ObjectOutputStream(fos)

			// A value that is not Serializable fails the cast in encryptObject, leaving only the
			// stream header, which later reads turn into null.
			val encryptedObj = obj.encryptObject()
			outputStream.writeObject(encryptedObj)

			outputStream.flush()

			AppLogger.e(TAG, "saveObjectToFile() - saved.")
		} catch (ex: Exception) {
			AppLogger.e(TAG, "saveObjectToFile() - $ex")
			ex.printStackTrace()
		} finally {
			// Errors while closing are ignored
			try {
				outputStream?.close()
				fos?.close()
			} catch (e: IOException) {
			}
		}
	}

	private fun <T> T.encryptObject(): SealedObject {
		return SealedObject(this as Serializable, getCipher(Cipher.ENCRYPT_MODE))
	}

	@Throws(Exception::class)
	private fun <T> SealedObject.decryptObject(): T {
		return this.getObject(getCipher(Cipher.DECRYPT_MODE)) as T
	}

	/**
	 * A new Cipher is built for each call. The key is the UTF-8 bytes of the native string, and
	 * AES accepts only 16, 24 or 32 of them, otherwise init throws.
	 */
	@Throws(NoSuchAlgorithmException::class, NoSuchPaddingException::class)
	private fun getCipher(encryptDecryptMode: Int): Cipher {
		val cipher: Cipher = Cipher.getInstance(ALGORITHM)
		val secretKeyBytes = getSecretKey().toByteArray()
		val secretKey = SecretKeySpec(secretKeyBytes, ALGORITHM)
		cipher.init(encryptDecryptMode, secretKey)
		return cipher
	}

	private external fun getSecretKey(): String

	/**
	 * Only the sorted server list is removed, and saved results remain.
	 */
	fun deleteTempFiles() {
		deleteFile(SORTED_SERVERS)
	}

	fun saveResult(resultMap: Map<Int, Result>) {
		saveObjectToFile(resultMap, RESULT_MAP)
	}

	fun getResult(): Map<Int, Result>? {
		return getObjectFromFile(RESULT_MAP) as Map<Int, Result>?
	}

	fun saveSelectedServerList(serverMap: HashMap<String, Long>) {
		saveObjectToFile(serverMap, SORTED_SERVERS)
	}

	fun getSelectedServerList(): HashMap<String, Long>? {
		return getObjectFromFile(SORTED_SERVERS) as HashMap<String, Long>?
	}

	companion object {
		const val TAG = "FileService"

		const val SORTED_SERVERS = "sorted_servers"
		const val RESULT_MAP = "result_map"

		@Volatile
		private var INSTANCE: FileService? = null

		@JvmStatic
		fun getInstance(context: Context): FileService {
			// The context from the first call is kept, and later contexts are ignored.
			return INSTANCE ?: synchronized(this) {
				INSTANCE ?: FileService(context).also { INSTANCE = it }
			}
		}

		private const val ALGORITHM = "AES"
	}
}
