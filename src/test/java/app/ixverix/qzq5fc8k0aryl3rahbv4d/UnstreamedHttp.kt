/*
 * Host fix for the tests: under Robolectric, ktor's Android engine runs on the JDK's
 * HttpURLConnection, which drops the body of a 401 answer to a request sent in streaming mode (ktor
 * streams every body), where Android's own connection keeps it. Connections handed out here ignore
 * the streaming modes, so the app reads a 401's error body as it does on a device.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d

import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

object UnstreamedHttp {
    /** Made before the factory is set, so URLs built on it keep the JDK's own http handler. */
    private val jdk = URL("http://localhost/")

    private val installed by lazy {
        val handler = object : URLStreamHandler() {
            override fun openConnection(u: URL): URLConnection =
                Unstreamed(URL(jdk, u.toString()).openConnection() as HttpURLConnection)
        }
        URL.setURLStreamHandlerFactory { protocol -> if (protocol == "http") handler else null }
    }

    fun install() = installed
}

private class Unstreamed(private val c: HttpURLConnection) : HttpURLConnection(c.url) {
    override fun setFixedLengthStreamingMode(contentLength: Int) {}
    override fun setFixedLengthStreamingMode(contentLength: Long) {}
    override fun setChunkedStreamingMode(chunklen: Int) {}
    override fun setConnectTimeout(timeout: Int) { c.connectTimeout = timeout }
    override fun setReadTimeout(timeout: Int) { c.readTimeout = timeout }
    override fun setRequestMethod(method: String) { c.requestMethod = method }
    override fun setUseCaches(usecaches: Boolean) { c.useCaches = usecaches }
    override fun setInstanceFollowRedirects(followRedirects: Boolean) { c.instanceFollowRedirects = followRedirects }
    override fun setDoOutput(dooutput: Boolean) { c.doOutput = dooutput }
    override fun addRequestProperty(key: String, value: String?) = c.addRequestProperty(key, value)
    override fun setRequestProperty(key: String, value: String?) = c.setRequestProperty(key, value)
    override fun connect() = c.connect()
    override fun disconnect() = c.disconnect()
    override fun usingProxy() = c.usingProxy()
    override fun getOutputStream(): OutputStream = c.outputStream
    override fun getInputStream(): InputStream = c.inputStream
    override fun getErrorStream(): InputStream? = c.errorStream
    override fun getResponseCode() = c.responseCode
    override fun getResponseMessage(): String? = c.responseMessage
    override fun getHeaderFields(): Map<String?, List<String>> = c.headerFields
    override fun getHeaderField(name: String?): String? = c.getHeaderField(name)
    override fun getContentLength() = c.contentLength
}
