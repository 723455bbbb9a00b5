package com.fenriren.zyon.network

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

/** The app's shared HTTP client. */
object ServiceClients {
    /**
     * Setting "zyon.hosts" (a system property): `host=baseUrl` pairs separated by commas. A request
     * to such a host is sent to that base address instead, which points a server's name at a
     * stand-in on this machine without a code change.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request()
            val target = hostOverrides()[request.url.host]
            if (target == null) {
                chain.proceed(request)
            } else {
                val url = request.url.newBuilder()
                    .scheme(target.scheme).host(target.host).port(target.port).build()
                chain.proceed(request.newBuilder().url(url).build())
            }
        }.build()
    }

    private fun hostOverrides() = System.getProperty("zyon.hosts").orEmpty()
        .split(',').map { it.trim() }.filter { '=' in it }
        .associate { it.substringBefore('=') to it.substringAfter('=').toHttpUrl() }

    fun httpClient(): OkHttpClient = client
}
