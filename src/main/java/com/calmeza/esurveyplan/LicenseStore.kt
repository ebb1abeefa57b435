/*
 * Keeps imported license records in a private SharedPreferences file, with each record's root key
 * listed in the "keys" string set and its six fields stored as "root|REG_VALn" entries.
 * LoadLicense parses an XML control file, checks that every value decrypts, rejects duplicates by
 * subscriber id and by region, then stores the trimmed values and adds the root. GetLicenses reads
 * those fields back and decrypts them into Subscriber objects. Both delete methods remove field
 * entries and roots and set a shared executed flag, which BeginDelete and IsDeletedLicense read.
 */
package com.calmeza.esurveyplan

import android.content.Context
import android.content.SharedPreferences

import java.io.ByteArrayInputStream

import javax.xml.parsers.DocumentBuilderFactory

import org.w3c.dom.Element

/**
 * License storage backed by SharedPreferences. A stored entry is identified by a root key
 * ("Image_" + subscriber id) holding a set of REG_VAL1..REG_VAL6 fields.
 */
class LicenseStore(context: Context) {

    private val prefs = context.getSharedPreferences("licenses", Context.MODE_PRIVATE)

    /**
     * Sorting gives GetLicenses and the duplicate checks a stable order; a missing set yields an
     * empty list.
     */
    private fun rootKeys() = prefs.getStringSet("keys", emptySet())!!.sorted()

    /**
     * serialNo is the root key itself; a port that is not an integer after decrypting becomes 0,
     * e.g. " 8080 " gives 8080 and "abc" gives 0.
     */
    fun GetLicenses(): List<Subscriber> = rootKeys().map { root ->
        Subscriber(
            serialNo = root,
            REG_VAL1_SUBSCRIBER = CipherLib.Decryptv2(prefValue(root, 1)),
            REG_VAL2_GE_LICENSE = CipherLib.Decryptv2(prefValue(root, 2)),
            REG_VAL3_GE_NAME = CipherLib.Decryptv2(prefValue(root, 3)),
            REG_VAL4_HOST = CipherLib.Decryptv2(prefValue(root, 4)),
            REG_VAL5_PORT = CipherLib.Decryptv2(prefValue(root, 5)).trim().toIntOrNull() ?: 0,
            REG_VAL6_REGION = CipherLib.Decryptv2(prefValue(root, 6))
        )
    }

    /**
     * A missing field reads as an empty string, which is still passed to Decryptv2.
     */
    private fun prefValue(root: String, field: Int): String =
        prefs.getString("$root|REG_VAL$field", "")!!.trim()

    /** Imports a license file; returns null on success, otherwise a user-facing error message. */
    fun LoadLicense(fileBytes: ByteArray): String? {
        // A parse error, a missing field or a failing Decryptv2 call all map to this one message,
        // and nothing is written.
        val control = try {
            readControlFile(fileBytes)
        } catch (e: Exception) {
            return "Invalid license file. Please contact the system administrator."
        }

        // readControlFile fills all six keys, so these !! lookups cannot fail.
        val subscriberId = control["SubscriberId"]!!.trim()
        val keys = rootKeys()

        for (key in keys) {
            // substring(6) drops the six-character "Image_" prefix, leaving the subscriber id the
            // root was built from.
            val decrypted = CipherLib.Decrypt(key.substring(6))
            val decryptedSub = CipherLib.Decrypt(subscriberId)
            if (decrypted == decryptedSub) return "License code already exists."
        }

        for (key in keys) {
            // Both regions are zero-padded to four characters, so "7" and "0007" count as the same
            // region.
            val refRegion = CipherLib.Decrypt(prefs.getString("$key|REG_VAL6", "")!!.trim()).padStart(4, '0')
            val imgRegion = CipherLib.Decrypt(control["Region"]!!.trim()).padStart(4, '0')
            if (refRegion == imgRegion)
                return "One license code is only allowed for every Region. Adding of license code is strictly prohibited."
        }

        // Values are saved as they appear in the file, trimmed, and are decrypted only when read
        // by GetLicenses; one editor applies every change together.
        val root = "Image_$subscriberId"
        val editor = prefs.edit()
        // A new set is written instead of changing the one returned by getStringSet.
        editor.putStringSet("keys", (keys + root).toSet())
        editor.putString("$root|REG_VAL1", control["SubscriberId"]!!.trim())
        editor.putString("$root|REG_VAL2", control["GeLicense"]!!.trim())
        editor.putString("$root|REG_VAL3", control["GeName"]!!.trim())
        editor.putString("$root|REG_VAL4", control["RemoteHost"]!!.trim())
        editor.putString("$root|REG_VAL5", control["RemotePort"]!!.trim())
        editor.putString("$root|REG_VAL6", control["Region"]!!.trim())
        editor.apply()
        return null
    }

    /** Parses the <eSurveyPlan><SubscriberId/>... control file. */
    private fun readControlFile(bytes: ByteArray): Map<String, String> {
        val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(ByteArrayInputStream(bytes))
        // The eSurveyPlan element may be the document root or nested; if there is none, the cast
        // throws and LoadLicense reports an invalid file.
        val root = doc.documentElement.let {
            if (it.tagName == "eSurveyPlan") it
            else it.getElementsByTagName("eSurveyPlan").item(0) as Element
        }
        val fields = listOf("SubscriberId", "GeLicense", "GeName", "RemoteHost", "RemotePort", "Region")
        val map = HashMap<String, String>()
        for (f in fields) {
            // Only the first element with each name is read; a missing one throws with the field
            // name.
            val node = root.getElementsByTagName(f).item(0)
                ?: throw IllegalArgumentException(f)
            map[f] = node.textContent
        }
        // Every value must decrypt, otherwise the file is rejected.
        for (key in map.keys) {
            CipherLib.Decryptv2(map[key]!!.trim())
        }
        return map
    }

    @get:JvmName("getIsDeletedLicense")
    val IsDeletedLicense: Boolean
        get() = prefs.getString("BCD10000100|Executed", null) == "1"

    /**
     * Returns true when the flag is absent, setting it to "0", or when it holds anything but "1";
     * after a delete has stored "1" it returns false.
     */
    fun BeginDelete(): Boolean {
        val flag = prefs.getString("BCD10000100|Executed", null)
        if (flag == null) {
            prefs.edit().putString("BCD10000100|Executed", "0").apply()
            return true
        }
        return flag != "1"
    }

    fun DeleteAll(): Boolean {
        val keys = rootKeys()
        // With no stored licenses nothing changes, not even the flag.
        if (keys.isEmpty()) return false
        val editor = prefs.edit()
        for (key in keys) {
            for (i in 1..6) editor.remove("$key|REG_VAL$i")
        }
        editor.putStringSet("keys", emptySet())
        editor.putString("BCD10000100|Executed", "1")
        editor.apply()
        return true
    }

    /** Deletes the license whose decrypted subscriber id (from its root key) matches. */
    fun DeleteSelected(subscriberGuid: String): Boolean {
        val keys = rootKeys()
        for (key in keys) {
            // The id decrypted from the root key is compared with the plain subscriberGuid; only
            // the first match is removed.
            val code = CipherLib.Decrypt(key.substring(6).trim())
            if (code == subscriberGuid) {
                val editor = prefs.edit()
                for (i in 1..6) editor.remove("$key|REG_VAL$i")
                editor.putStringSet("keys", (keys - key).toSet())
                editor.putString("BCD10000100|Executed", "1")
                editor.apply()
                return true
            }
        }
        return false
    }
}
