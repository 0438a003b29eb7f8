/*
 * Checks DownloadMultiTask against a local HttpServer that serves seeded random bytes by path,
 * under Robolectric so the main looper and connectivity can be driven. One proxy records every
 * file and batch callback in order, and SdkMonitorLogService records monitor events. Each test
 * then checks these logs and the files on disk. The server can stall a path once and keeps every
 * request's path and Range header, so resuming can be checked.
 */
package optional.download

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.sdkmonitor.ISdkMonitorLogService
import com.bytedance.ttgame.main.internal.sdkmonitor.SdkMonitorLogService
import com.bytedance.ttgame.module.download.DownloadService
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadMultiConfig
import com.bytedance.ttgame.module.download.api.DownloadMultiStatusInfo
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadMultiListener
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class DownloadMultiTaskTest {
    @get:Rule
    val dir = TemporaryFolder()

    /** What the local server serves, by path; a path in stallOnce sends a third and then holds, once. */
    private val served = ConcurrentHashMap<String, ByteArray>()
    /**
     * remove() on the first request empties the entry, so only that request stalls.
     */
    private val stallOnce = ConcurrentHashMap.newKeySet<String>()
    /**
     * Entries read "path range", with null when no Range was sent.
     */
    private val requests = CopyOnWriteArrayList<String>()
    private lateinit var server: HttpServer

    /**
     * ModuleManager caches, so the code under test gets this same instance; the cast needs the
     * registered implementation to be SdkMonitorLogService.
     */
    private val monitor = ModuleManager.getService(ISdkMonitorLogService::class.java) as SdkMonitorLogService

    /**
     * Copies the batch's figures at call time, so later changes to the info object don't alter the
     * record.
     */
    private class Batch(val progress: Float, val speed: Long, val size: Long, val failed: DownloadStatusInfo?)

    /** Each call of both listeners in order: its name and its file, or what the batch told then. */
    private val calls = CopyOnWriteArrayList<Pair<String, Any>>()
    private val listener = Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(IDownloadListener::class.java, IDownloadMultiListener::class.java)
    ) { _, method, args ->
        val info = args[0]
        calls += method.name to if (info is DownloadMultiStatusInfo) {
            Batch(info.progress, info.downloadSpeed, info.downloadedSize, info.failedStatusInfo)
        } else info
        null
    }

    @Before
    fun setUp() {
        monitor.events.clear()
        // Port 0 picks a free port. The cached pool lets a held stall run alongside other
        // requests, and daemon threads don't keep the JVM alive.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.createContext("/") { serve(it) }
        server.start()
    }

    @After
    fun tearDown() {
        server.stop(0)
    }

    private fun serve(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            val range = exchange.requestHeaders.getFirst("Range")
            requests += "$path $range"
            // A missing path answers 404 with no body, which the tests use to make a file fail.
            val body = served[path] ?: return exchange.sendResponseHeaders(404, -1)
            // Parses the only form DownloadTask sends, bytes=N-; for example, bytes=30000- gives
            // 30000.
            val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            // A range at or past the end answers 416, which DownloadTask treats as a whole file.
            if (from >= body.size) return exchange.sendResponseHeaders(416, -1)
            exchange.sendResponseHeaders(if (range == null) 200 else 206, (body.size - from).toLong())
            // Example: a 90,000-byte body stalls after 30,000 bytes, although the header promised
            // 90,000.
            val end = if (stallOnce.remove(path)) body.size / 3 else body.size
            for (chunk in from until end step 8192) {
                exchange.responseBody.write(body, chunk, minOf(8192, end - chunk))
                exchange.responseBody.flush()
                // Small, paced chunks let the tests observe progress and throttling.
                Thread.sleep(5)
            }
            // Holds the connection without sending the rest, so only a restart can finish the
            // file.
            if (end < body.size) Thread.sleep(10_000)
        } finally {
            exchange.close()
        }
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    private fun batch(vararg sizes: Int): DownloadMultiTask {
        val configs = sizes.mapIndexed { i, size ->
            served["/f$i"] = Random(i).nextBytes(size)
            DownloadConfig(url("/f$i"), dir.root.path, "f$i", size.toLong())
        }
        return DownloadMultiTask(DownloadMultiConfig(configs)).apply {
            subscribe(listener as IDownloadListener)
            subscribeMulti(listener as IDownloadMultiListener)
        }
    }

    /** Runs the main looper, and so the batch's progress loop, until done() or millis pass. */
    private fun idle(millis: Long, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < end) {
            // idleFor advances the looper's clock in steps, while the real sleep lets download
            // threads run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(50)
        }
        return done()
    }

    private fun count(name: String) = calls.count { it.first == name }

    /**
     * times counts successes over the whole test, so a second run needs 2.
     */
    private fun succeeds(times: Int = 1) = assertTrue("no success", idle(15_000) { count("onMultiSuccess") >= times })

    /**
     * Takes the latest failure, so a later batch's failure replaces an earlier one.
     */
    private fun failed() = calls.lastOrNull { it.first == "onMultiFailed" }?.let { (it.second as Batch).failed }

    private fun onDisk(task: DownloadMultiTask) = task.multiConfig.configList.map { File(it.filePath, it.fileName) }

    private fun assertWhole(task: DownloadMultiTask) = onDisk(task).forEach {
        assertArrayEquals(it.name, served["/" + it.name], it.readBytes())
    }

    private fun monitored(event: String, status: String) =
        monitor.events.filter { it.first == event && it.second.getString("status") == status }.map { it.second }

    @Test
    fun batchDownloadsEveryFileWithAtMostFourRunning() {
        val sizes = intArrayOf(150_000, 90_000, 200_000, 120_000, 40_000, 70_000)
        val task = batch(*sizes)
        task.start()
        succeeds()

        assertWhole(task)
        val running = mutableSetOf<Any>()
        // Replays the calls in order, tracking tasks that have started and not yet succeeded, and
        // keeps the peak.
        val mostRunning = calls.maxOf { (name, info) ->
            if (name == "onStart") running += (info as DownloadStatusInfo).taskId
            if (name == "onSuccess") running -= (info as DownloadStatusInfo).taskId
            running.size
        }
        // Exactly 4: never more, and with six files the limit is reached.
        assertEquals(4, mostRunning)
        assertEquals(6, calls.filter { it.first == "onSuccess" }.map { (it.second as DownloadStatusInfo).taskId }.toSet().size)
        assertTrue(count("onProgress") > 0)
        // onMultiProgress doesn't start with onMultiS, so this checks for one start followed by
        // one success and nothing else of those kinds.
        assertEquals(listOf("onMultiStart", "onMultiSuccess"), calls.map { it.first }.filter { it.startsWith("onMultiS") })
        // At least one batch report from mid-run shows partial progress, a speed and a size.
        assertTrue(calls.any { (it.second as? Batch)?.run { progress in 0.01F..0.99F && speed > 0 && size > 0 } == true })
        val info = task.queryDownloadInfo()
        // The tests expect 2 after success, 3 after a failure and 4 after a pause.
        assertEquals(2, info.status)
        assertEquals(1F, info.progress)
        assertEquals(6, info.downloadedFilesCount)
        assertEquals(sizes.sum().toLong(), info.downloadedSize)
        assertEquals(task.multiConfig.hashCode(), task.getId())
        assertEquals(6, monitored("download_multi_common", "download_start").single().getInt("total_files_count"))
        val success = monitored("download_multi_common", "download_success").single()
        assertEquals(sizes.sum().toLong(), success.getLong("downloaded_size"))
        assertTrue(success.has("download_speed"))
    }

    @Test
    fun startWhileRunningKeepsOneProgressLoop() {
        val task = batch(40_000)
        // At 10,000 bytes a second, the 40,000-byte file is still running while idleFor advances
        // one simulated second; the count must be exactly five even after two starts.
        task.setThrottleNetSpeed(10_000)
        task.start()
        task.start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000))
        assertEquals(5, count("onMultiProgress"))
        task.pause()
    }

    @Test
    fun failedFileStopsTheBatchUntilStartedAgain() {
        val task = batch(50_000, 60_000)
        // The batch gets a 404 for f1 until the bytes are put back.
        val missing = served.remove("/f1")!!
        task.start()
        assertTrue(idle(10_000) { failed() != null })

        val failed = failed()!!
        assertEquals(404, failed.errorCode)
        assertEquals(url("/f1"), failed.url)
        assertEquals("f1", failed.fileName)
        assertEquals(dir.root.path, failed.filePath)
        assertEquals(3, task.queryDownloadInfo().status)
        assertEquals(url("/f1"), monitored("download_multi_failed", "404").single().getString("url"))

        served["/f1"] = missing
        task.start()
        succeeds()
        assertWhole(task)

        // With no server at all, the failure carries no HTTP status.
        val closedPort = ServerSocket(0).use { it.localPort }
        val unreachable = DownloadConfig("http://127.0.0.1:$closedPort/x", dir.root.path, "x", 1)
        DownloadMultiTask(DownloadMultiConfig(listOf(unreachable))).apply {
            subscribeMulti(listener as IDownloadMultiListener)
        }.start()
        // This batch's failure is told apart by fileName, because earlier failures stay in calls.
        assertTrue(idle(10_000) { failed()?.fileName == "x" })
        assertEquals(-1, failed()!!.errorCode)
    }

    @Test
    fun pauseStopsTransfersAndStartResumesFromDisk() {
        val task = batch(64_000, 64_000, 64_000, 64_000)
        // The cap covers the whole batch, so four 64,000-byte files take about four seconds.
        task.setThrottleNetSpeed(64_000)
        task.start()
        assertTrue(idle(5_000) { task.queryDownloadInfo().downloadedSize > 40_000 })
        task.pause()

        assertEquals(4, task.queryDownloadInfo().status)
        assertEquals(0L, task.queryDownloadInfo().downloadSpeed)
        assertEquals(1, count("onMultiPause"))
        // One onPause per file, as all four files run at once.
        assertEquals(4, count("onPause"))
        assertEquals(1, monitored("download_multi_common", "download_pause").size)
        val partial = onDisk(task).map { it.length() }
        // Half a second with no growth shows that no transfer continues after pause().
        Thread.sleep(500)
        assertEquals(partial, onDisk(task).map { it.length() })
        assertTrue(partial.sum() < 4 * 64_000)

        task.setThrottleNetSpeed(-1)
        task.start()
        succeeds()
        assertWhole(task)
        // Only a request with a Range header ends with "-", so the resume read on from disk.
        assertTrue(requests.any { it.endsWith("-") })
    }

    @Test
    fun deleteClearsTheBatchAndStartRunsItAgain() {
        val task = batch(30_000, 40_000, 50_000, 60_000, 70_000)
        task.start()
        succeeds()

        task.delete(false)
        assertTrue(onDisk(task).all { it.exists() })
        assertEquals(0, task.queryDownloadInfo().downloadedFilesCount)
        assertEquals(1, count("onMultiDelete"))
        assertEquals(5, count("onDelete"))
        // The files are still whole on disk, and DownloadTask asks for a range from a file's
        // length, which this server answers with 416.
        task.start()
        succeeds(2)
        assertEquals(250_000L, task.queryDownloadInfo().downloadedSize)
        assertWhole(task)

        task.delete(true)
        val info = task.queryDownloadInfo()
        assertTrue(onDisk(task).none { it.exists() })
        assertEquals(0L, info.downloadedSize)
        assertEquals(0, info.downloadedFilesCount)
        assertEquals(0F, info.progress)
        assertEquals(2, monitored("download_multi_common", "download_cancel").size)

        // Unsubscribed listeners hear nothing of the third run.
        task.unSubscribe()
        task.unSubscribeMulti()
        val heard = calls.size
        task.start()
        assertTrue(idle(15_000) { task.queryDownloadInfo().status == 2 })
        assertWhole(task)
        assertEquals(heard, calls.size)
    }

    @Test
    fun throttleCapsTheBatchUntilLifted() {
        val task = batch(40_000, 40_000, 40_000, 40_000)
        // 160,000 bytes at 40,000 a second need about four seconds, so the batch can't finish
        // within 1.5.
        task.setThrottleNetSpeed(40_000)
        val started = System.currentTimeMillis()
        task.start()
        assertFalse(idle(1_500) { count("onMultiSuccess") > 0 })
        val seconds = (System.currentTimeMillis() - started) / 1000.0
        // Each of the 4 tasks may write one 8 KiB block before its first wait.
        assertTrue(task.queryDownloadInfo().downloadedSize <= 40_000 * seconds + 4 * 8192)

        // DownloadTask rereads the cap in its wait loop, so lifting it takes effect mid-file.
        task.setThrottleNetSpeed(-1)
        assertTrue(idle(3_000) { count("onMultiSuccess") > 0 })
        assertWhole(task)
    }

    @Test
    fun onlyWifiTransfersNothingOnAMobileNetwork() {
        val app = RuntimeEnvironment.getApplication()
        // Without init() an onlyWifi task has no Context and fails on any network.
        DownloadService.init(app)
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        fun activeNetwork(type: Int) = connectivity.setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
        )
        val task = batch(30_000, 30_000)
        task.setOnlyWifi(true)
        // Mobile is set before start, so the check that runs before connecting fails.
        activeNetwork(ConnectivityManager.TYPE_MOBILE)
        task.start()
        assertTrue(idle(10_000) { failed() != null })
        // The text comes from DownloadTask's Wi-Fi refusal, which carries no HTTP status.
        assertTrue(failed()!!.errorMsg!!.contains("Wi-Fi"))
        assertTrue(requests.isEmpty())

        activeNetwork(ConnectivityManager.TYPE_WIFI)
        task.start()
        succeeds()
        assertWhole(task)
    }

    @Test
    fun stalledTaskIsRestartedAndCompletes() {
        val task = batch(90_000)
        // Only the first request stalls: it sends 30,000 of the 90,000 bytes, then holds for 10
        // seconds.
        stallOnce += "/f0"
        task.start()
        succeeds()
        assertWhole(task)
        // The second request resumes from the 30,000 bytes already on disk.
        assertEquals(listOf("/f0 null", "/f0 bytes=30000-"), requests.take(2))
    }
}
