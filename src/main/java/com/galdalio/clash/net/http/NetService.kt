/*
 * Builds Retrofit clients for HttpApi against the host chosen at runtime, and runs file downloads
 * on a worker thread. Two OkHttp clients share the timeouts and the origin rewrite; the second
 * also decrypts each successful answer, so services from createHttpsEncodeStr hand JSON to their
 * converters. Each create call reads currentUrl again, so a host saved to MMKV applies only to
 * services created after the save.
 */
package com.galdalio.clash.net.http

import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.listener.DownLoadListener
import com.galdalio.clash.util.AESUtil
import com.tencent.mmkv.MMKV
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Builds the Retrofit clients of [HttpApi]. The base URL is the host the app chose (MMKV
 * "current_host", else "first_host"). The JVM system property `clash.api.origin`, when set, sends
 * every request to that origin, keeping the path.
 */
class NetService private constructor() {

    companion object {
        /**
         * Used only when both MMKV keys are missing or empty.
         */
        private const val DEFAULT_HOST = "https://api.service.example/"

        /**
         * lazy builds the one shared instance on first access; its default mode is synchronized,
         * so concurrent first calls still get the same object.
         */
        val instances: NetService by lazy { NetService() }

        /**
         * The property getter already has the JVM name getInstances, so this function needs a
         * different JVM name to avoid a clash.
         */
        @JvmName("obtainInstances")
        fun getInstances() = instances

        /** The API host in use. */
        val currentUrl: String
            get() {
                val mmkv = MMKV.defaultMMKV()
                val host = mmkv.decodeString("current_host", null).takeUnless { it.isNullOrEmpty() }
                    ?: mmkv.decodeString("first_host", null).takeUnless { it.isNullOrEmpty() }
                    ?: DEFAULT_HOST
                return if (host.endsWith("/")) host else "$host/"
            }

        /**
         * Renamed for the same JVM-name clash as obtainInstances.
         */
        @JvmName("obtainCurrentUrl")
        fun getCurrentUrl() = currentUrl
    }

    /** Sends each request to the origin given by `clash.api.origin`, if any. */
    private val originInterceptor = Interceptor { chain ->
        val origin = System.getProperty("clash.api.origin")
        val request = chain.request()
        // The property is read on every request, so setting or clearing it takes effect at once;
        // when it is unset or empty, the request passes through unchanged.
        if (origin.isNullOrEmpty()) return@Interceptor chain.proceed(request)
        val target = origin.toHttpUrl()
        val url = request.url.newBuilder().scheme(target.scheme).host(target.host).port(target.port).build()
        chain.proceed(request.newBuilder().url(url).build())
    }

    /** Turns an encrypted (AES hex) answer into the JSON it holds. */
    private val decryptInterceptor = Interceptor { chain ->
        val response = chain.proceed(chain.request())
        // Error responses keep their original body, so Retrofit still reports them as HTTP errors.
        if (!response.isSuccessful) return@Interceptor response
        // string() consumes and closes the body, which is why the response is rebuilt below with a
        // new one.
        val text = response.body?.string().orEmpty().trim()
        // The IOException surfaces from the suspend call to its caller.
        val json = AESUtil.decrypt(text) ?: throw IOException("undecryptable response")
        // Gson parses typed answers; String-returning calls such as heartbeat get this JSON as
        // text.
        response.newBuilder().body(json.toResponseBody("application/json".toMediaType())).build()
    }

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(originInterceptor)
        .build()

    /**
     * newBuilder keeps client's interceptors and shares its connection pool, so the origin rewrite
     * runs first and decryption wraps the network call.
     */
    private val encodeStrClient = client.newBuilder().addInterceptor(decryptInterceptor).build()

    /**
     * Scalars goes first because Gson accepts any type and would otherwise try to parse String
     * answers.
     */
    private fun retrofit(baseUrl: String, okHttpClient: OkHttpClient) = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(okHttpClient)
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    fun <T> createHttps(service: Class<T>): T = retrofit(currentUrl, client).create(service)

    /** As [createHttps], for the requests whose answers arrive encrypted. */
    fun <T> createHttpsEncodeStr(service: Class<T>): T = retrofit(currentUrl, encodeStrClient).create(service)

    /**
     * Unlike currentUrl, baseUrl is not normalized here and must already end with "/".
     */
    fun createFreeBaseUrl(baseUrl: String): HttpApi = retrofit(baseUrl, client).create(HttpApi::class.java)

    /** Downloads url into the app's cache directory "download", reporting progress in percent. */
    fun downloadFile(url: String, listener: DownLoadListener) {
        // Each call starts a new thread, so all listener callbacks run off the main thread.
        thread(name = "download") {
            try {
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    val body = response.body
                    if (!response.isSuccessful || body == null) throw IOException("HTTP ${response.code}")
                    val dir = File(MainApplication.app.cacheDir, "download").apply { mkdirs() }
                    // Last path segment without the query: ".../v2.apk?sig=1" saves as "v2.apk",
                    // and a URL ending in "/" saves as "update.apk". An existing file of that name
                    // is overwritten.
                    val file = File(dir, url.substringAfterLast('/').substringBefore('?').ifEmpty { "update.apk" })
                    // Unknown length is -1, so no loading calls are made in that case; only finish
                    // or error is called.
                    val total = body.contentLength()
                    var done = 0L
                    body.byteStream().use { input ->
                        file.outputStream().use { output ->
                            val buffer = ByteArray(8192)
                            while (true) {
                                val n = input.read(buffer)
                                if (n < 0) break
                                output.write(buffer, 0, n)
                                done += n
                                // Long arithmetic keeps done*100 from overflowing: 3,000,000 of
                                // 12,000,000 bytes gives 25. Reports come once per buffer, so the
                                // same percent can repeat.
                                if (total > 0) listener.loading((done * 100 / total).toInt())
                            }
                        }
                    }
                    // Called after both streams have closed, so the file is complete.
                    listener.finish(file.absolutePath)
                }
            } catch (e: Exception) {
                // Any failure, HTTP or I/O, ends here with the exception's message.
                listener.error(e.message ?: e.toString())
            }
        }
    }
}
