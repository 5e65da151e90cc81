// Stand-in for the app's back end: the server of https://service.example/api/... (login, activation code, register,
// password reset, rules) and of the order PDFs on (www.)parcel-shop.example. HTTPS on 127.0.0.1:443 with a real user
// store (in memory; also in a properties file given by -Dbackend.store). JSON answers carry their status in the body
// (HTTP 200), as the app reads them. Certificate: stubs/backend/keystore.sh (-Dbackend.keystore); the JVM maps the
// hosts to 127.0.0.1 (-Djdk.net.hosts.file) and trusts it (-Djavax.net.ssl.trustStore), see pom.xml.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.lang.management.ManagementFactory
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import javax.management.ObjectName
import javax.management.StandardMBean
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object Backend {
    const val PORT = 443
    class User(val mobile: String, @Volatile var password: String, val codeMeli: String, val id: String)

    /** Users by mobile number, the mobile number of each token, the last SMS (code or new password) to each number. */
    val users = ConcurrentHashMap<String, User>()
    val tokens = ConcurrentHashMap<String, String>()
    val sms = ConcurrentHashMap<String, String>()

    private val random = SecureRandom()
    private val mobileRule = Regex("09\\d{9}")
    private val orderPath = Regex("/orderdetails/(pdf|receipt)/(\\d+)")
    private val mbean = ObjectName("backend:type=Server")
    private var server: HttpsServer? = null
    private var store: File? = null

    /** Starts the server unless it runs; one of this class in another class loader (Robolectric sandbox) is stopped first. */
    @JvmStatic @JvmOverloads @Synchronized
    fun start(
        keyStore: File = File(System.getProperty("backend.keystore", "target/backend/backend.p12")),
        storeFile: File? = System.getProperty("backend.store")?.let(::File)
    ): Backend {
        if (server != null) return this
        check(keyStore.isFile) { "Backend: no $keyStore (bash stubs/backend/keystore.sh $keyStore makes it)" }
        val beans = ManagementFactory.getPlatformMBeanServer()
        if (beans.isRegistered(mbean)) beans.invoke(mbean, "run", null, null)
        val ks = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, "changeit".toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, "changeit".toCharArray()) }
        // the first provider's TLS: under Robolectric that is Conscrypt, with which the JDK's own TLS fails to start
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val s = try {
            HttpsServer.create(InetSocketAddress("127.0.0.1", PORT), 0)
        } catch (e: Exception) {
            throw IllegalStateException("Backend: can't listen on 127.0.0.1:$PORT (taken? not root?): $e", e)
        }
        s.httpsConfigurator = HttpsConfigurator(tls)
        s.createContext("/") { handle(it) }
        store = storeFile
        load()
        s.start()
        server = s
        beans.registerMBean(StandardMBean(Runnable { stop() }, Runnable::class.java), mbean)
        return this
    }

    @JvmStatic @Synchronized
    fun stop() {
        server?.stop(0) ?: return
        server = null
        ManagementFactory.getPlatformMBeanServer().unregisterMBean(mbean)
    }

    @JvmStatic
    fun main(args: Array<String>) {
        start()
        println("Backend: https://service.example/api/ and https://parcel-shop.example/orderdetails/ on 127.0.0.1:$PORT")
    }

    private fun handle(ex: HttpExchange) {
        try {
            val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
            val path = ex.requestURI.path
            val f = form(ex)
            val order = orderPath.matchEntire(path)?.takeIf { host.endsWith("parcel-shop.example") }
            when (if (host == "service.example") "${ex.requestMethod} $path" else "") {
                "POST /api/login" -> json(ex, login(f["Username"], f["Password"]))
                "POST /api/customer/GetActivationCode" -> json(ex, activationCode(f["userName"]))
                "POST /api/customer/register" -> json(ex, register(f["Mobile"], f["Password"], f["CodeMeli"]))
                "POST /api/customer/RestPassword" -> json(ex, resetPassword(f["userName"]))
                "GET /api/getRules" -> send(ex, 200, "text/html; charset=utf-8", RULES.toByteArray())
                else -> if (order != null) order(ex, order) else send(ex, 404, "text/plain", "not found".toByteArray())
            }
        } catch (e: Exception) {
            send(ex, 500, "text/plain", e.toString().toByteArray())
        } finally {
            ex.close()
        }
    }

    private fun login(mobile: String?, password: String?): String {
        val user = users[mobile.orEmpty()]
        if (user == null || user.password != password) return json("StatusCode" to 401)
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        tokens[token] = user.mobile
        save()
        return json("StatusCode" to 200, "Token" to token, "Email" to "", "CustomerId" to user.id)
    }

    /** Issues a code for the number (sent by SMS and returned; the app checks it). No code for a malformed number. */
    private fun activationCode(mobile: String?): String {
        if (mobile == null || !mobileRule.matches(mobile)) return json("message" to "شماره موبایل نامعتبر است")
        val code = (10000 + random.nextInt(90000)).toString()
        sms[mobile] = code
        return json("activationCode" to code)
    }

    private fun register(mobile: String?, password: String?, codeMeli: String?): String = synchronized(users) {
        when {
            mobile == null || !mobileRule.matches(mobile) || password.isNullOrBlank() || codeMeli?.matches(Regex("\\d{10}")) != true ->
                json("Status" to 400, "message_fa" to "اطلاعات وارد شده نادرست است")
            users.containsKey(mobile) -> json("Status" to 409, "message_fa" to "این شماره موبایل قبلا ثبت نام شده است")
            else -> {
                users[mobile] = User(mobile, password, codeMeli, (1001 + users.size).toString())
                save()
                json("Status" to 200, "message_fa" to "ثبت نام با موفقیت انجام شد")
            }
        }
    }

    /** Sets a new password and sends it by SMS. */
    private fun resetPassword(mobile: String?): String {
        val user = users[mobile.orEmpty()] ?: return json("success" to false, "message" to "کاربری با این شماره موبایل یافت نشد")
        user.password = (100000 + random.nextInt(900000)).toString()
        sms[user.mobile] = user.password
        save()
        return json("success" to true, "message" to "رمز عبور جدید پیامک شد")
    }

    /** GET / HEAD of an order's PDF (/orderdetails/pdf/ID or .../receipt/ID, named in Content-Disposition); needs a token. */
    private fun order(ex: HttpExchange, m: MatchResult) {
        val user = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let(tokens::get)?.let(users::get)
            ?: return send(ex, 401, "text/plain", "login required".toByteArray())
        val (kind, id) = m.destructured
        ex.responseHeaders.add("Content-Disposition", "attachment; filename=${kind}_$id.pdf")
        send(ex, 200, "application/pdf", pdf("Order $id - customer ${user.id} (${user.mobile})"))
    }

    private fun form(ex: HttpExchange): Map<String, String> =
        (ex.requestURI.rawQuery.orEmpty() + "&" + ex.requestBody.readBytes().toString(Charsets.UTF_8)).split('&')
            .filter { '=' in it }
            .associate { p -> p.split('=', limit = 2).map { URLDecoder.decode(it, "UTF-8") }.let { it[0] to it[1] } }

    /** JSON of our own values (no escaping needed). */
    private fun json(vararg fields: Pair<String, Any>) =
        fields.joinToString(",", "{", "}") { (k, v) -> "\"$k\":" + if (v is String) "\"$v\"" else v }

    private fun json(ex: HttpExchange, body: String) = send(ex, 200, "application/json; charset=utf-8", body.toByteArray())

    private fun send(ex: HttpExchange, status: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        if (ex.requestMethod == "HEAD") ex.sendResponseHeaders(status, -1)
        else ex.sendResponseHeaders(status, body.size.toLong()).also { ex.responseBody.write(body) }
    }

    /** A one-page PDF showing [text] (ASCII). */
    private fun pdf(text: String): ByteArray {
        val content = "BT /F1 16 Tf 50 780 Td ($text) Tj ET"
        val objects = listOf(
            "<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
            "<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>",
            "<</Length ${content.length}>>stream\n$content\nendstream", "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>"
        )
        val b = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, o -> b.length.also { b.append("${i + 1} 0 obj$o endobj\n") } }
        val xref = b.length
        b.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { b.append("%010d 00000 n \n".format(it)) }
        b.append("trailer<</Size ${objects.size + 1}/Root 1 0 R>>\nstartxref\n$xref\n%%EOF\n")
        return b.toString().toByteArray(Charsets.ISO_8859_1)
    }

    /** Store file: user.MOBILE = codeMeli,id,password and token.TOKEN = mobile. */
    private fun load() {
        val file = store?.takeIf { it.isFile } ?: return
        val p = Properties().apply { file.reader().use(::load) }
        for (key in p.stringPropertyNames()) {
            val v = p.getProperty(key)
            if (key.startsWith("token.")) tokens[key.removePrefix("token.")] = v
            else if (key.startsWith("user.")) v.split(',', limit = 3).let { (meli, id, pass) ->
                key.removePrefix("user.").let { users[it] = User(it, pass, meli, id) }
            }
        }
    }

    @Synchronized
    private fun save() {
        val file = store ?: return
        val p = Properties()
        users.values.forEach { p["user.${it.mobile}"] = "${it.codeMeli},${it.id},${it.password}" }
        tokens.forEach { (t, m) -> p["token.$t"] = m }
        file.absoluteFile.parentFile.mkdirs()
        file.writer().use { p.store(it, "Backend stand-in users and tokens") }
    }

    private const val RULES = "<h3>قوانین</h3><ol><li>ثبت نام با شماره موبایل و کد ملی خود شخص است.</li>" +
        "<li>نگهداری رمز عبور با کاربر است.</li></ol>"
}
