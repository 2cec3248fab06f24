/*
 * Holds the latest URL scheme until it is read once; reading returns it and clears it.
 */
package com.drabeza.playkids.voxel.plugins

object UrlSchemePlugin : UnityPlugin() {
    var lastUrlScheme: String = ""

    fun registerUrlScheme(urlScheme: String) {
        lastUrlScheme = urlScheme
    }

    fun getLastUrlSchemeUsed(): String {
        val retorno = lastUrlScheme
        lastUrlScheme = ""
        return retorno
    }
}
