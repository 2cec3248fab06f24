package com.drabeza.playkids.voxel.utils

import android.content.Context

import java.io.UnsupportedEncodingException
import java.net.URI
import java.net.URLDecoder

object Utils {

    private fun getStringId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "string", context.packageName)
    }

    // XORs every character of s with x
    fun stringTransform(s: String, x: Int): String {
        val scrambled = s.toCharArray()
        for (i in scrambled.indices)
        {
            scrambled[i] = (scrambled[i].code xor x).toChar()
        }
        return String(scrambled)
    }

    private fun getIntId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "integer", context.packageName)
    }

    fun getStringByName(context: Context, name: String, defaultId: Int): String{
        val id = getStringId(context, name)
        // getIdentifier returns 0 when no resource has that name, so the default resource is used.
        return if (id == 0)
            context.resources.getString(defaultId)
        else
            context.resources.getString(id)
    }

    fun getIntByName(context: Context, name: String, defaultId: Int): Int{
        val id = getIntId(context, name)
        LogUtils.d(context, "name: ${name}, id: ${id}, resources: ${context.resources}")
        return if (id == 0) {
            LogUtils.d(context, "default: ${context.resources.getInteger(defaultId)}")
            context.resources.getInteger(defaultId)
        } else {
            LogUtils.d(context, "particular: ${context.resources.getInteger(id)}")
            context.resources.getInteger(id)
        }
    }

    @Throws(UnsupportedEncodingException::class)
    fun splitQuery(url: URI): Map<String, String> {

        val queryPairs = LinkedHashMap<String, String>()
        // The raw query keeps %XX sequences, so an encoded '&', '=', '+' or '%' is decoded once,
        // below, after the split. A URL with no query gives an empty map.
        val query = url.rawQuery ?: return queryPairs
        // Empty segments are dropped, e.g. "a=1&&b=2" yields only "a=1" and "b=2".
        val pairs = query.split("&".toRegex()).filter { it.isNotEmpty() }.toTypedArray()
        for (pair in pairs) {
            // Splits at the first '=', so "a=b=c" gives key "a" and value "b=c"; with no '=' the
            // whole pair is the key and the value is empty.
            val idx = pair.indexOf("=")

            val key = URLDecoder.decode(if (idx < 0) pair else pair.substring(0, idx), "UTF-8")

            // Decoding turns '+' into a space and %XX sequences into UTF-8 characters.
            val value = if (idx < 0) "" else URLDecoder.decode(pair.substring(idx + 1), "UTF-8")

            // A repeated key keeps its first position in the map but takes the last value.
            queryPairs[key] = value
        }
        return queryPairs
    }
}
