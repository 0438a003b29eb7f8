/*
 * Downloads single files over HTTP, and each task resumes from the bytes already on disk with a
 * Range request. obtainDownloadTask only builds a DownloadTask. start() runs download() on a new
 * thread: it connects, chooses append or overwrite from the response, and passes the body to
 * copy() for throttled writing. An attempt number shared by the caller and the download thread,
 * changed only by stop(), lets pause, delete and a new start cut off an older attempt. The
 * connection hand-off, the output opening and each write recheck that number under the task's
 * lock.
 */
package com.bytedance.ttgame.module.download

import android.content.Context
import android.net.ConnectivityManager
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadService
import com.bytedance.ttgame.module.download.api.IDownloadTask
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.math.min

/** The download module's service: it makes single-file tasks that download over HTTP. */
class DownloadService : IDownloadService {

    companion object {
        /**
         * Shared by every service, so ids start at 1 and never repeat within the process.
         */
        private val nextTaskId = AtomicInteger()

        @Volatile
        private var appContext: Context? = null

        /** Hands in the application Context once; Wi-Fi only reads the active network through it. */
        @JvmStatic
        fun init(context: Context) {
            appContext = context.applicationContext
        }
    }

    override fun obtainDownloadTask(config: DownloadConfig): IDownloadTask {
        return DownloadTask(config)
    }

    /** A failure with the HTTP status that caused it, or -1 when there is none. */
    private class DownloadException(val code: Int, message: String) : IOException(message)

    /**
     * Each start() begins a new attempt on a thread of its own, from the bytes already on disk.
     * pause(), delete() and a later start() end the attempt under way: it writes nothing more to the
     * file and reports nothing more. Listener calls come on the attempt's thread.
     */
    private class DownloadTask(private val config: DownloadConfig) : IDownloadTask {
        override val id = nextTaskId.incrementAndGet()
        private val file = File(config.filePath, config.fileName)

        @Volatile
        private var listener: IDownloadListener? = null

        @Volatile
        private var throttleNetSpeed = -1L

        @Volatile
        private var onlyWifi = false

        /** The number of the current attempt; it changes only under this object's lock. */
        @Volatile
        private var attempt = 0
        /**
         * Touched only under the lock, so stop() can disconnect the current attempt's request from
         * the caller's thread.
         */
        private var connection: HttpURLConnection? = null

        override fun subscribe(listener: IDownloadListener) {
            this.listener = listener
        }

        override fun setThrottleNetSpeed(throttleNetSpeed: Long) {
            this.throttleNetSpeed = throttleNetSpeed
        }

        override fun setOnlyWifi(onlyWifi: Boolean) {
            this.onlyWifi = onlyWifi
        }

        override fun start() {
            // Ending the old attempt first leaves at most one current attempt; the new thread
            // carries its number.
            val mine = stop()
            thread(isDaemon = true, name = "download-$id") { download(mine) }
        }

        override fun pause() {
            stop()
            // Reported on the caller's thread. stop() takes the lock that writes use, so the size
            // read here is final for the stopped attempt.
            listener?.onPause(statusInfo(file.length()))
        }

        override fun delete(deleteFile: Boolean) {
            stop()
            if (deleteFile) {
                // Deleted after stop(), so the ended attempt can't recreate or refill the file,
                // and onDelete then reports 0 bytes.
                file.delete()
            }
            listener?.onDelete(statusInfo(file.length()))
        }

        /** Ends the attempt under way and returns the number of the next one. */
        @Synchronized
        private fun stop(): Int {
            val next = ++attempt
            // Aborts a pending connect or read, so the old thread fails at once instead of waiting
            // on the server; that failure goes unreported because attempt has changed.
            connection?.disconnect()
            connection = null
            return next
        }

        private fun download(mine: Int) {
            try {
                if (attempt != mine) return
                var downloaded = file.length()
                listener?.onStart(statusInfo(downloaded))
                checkWifi()
                val conn = URL(config.url).openConnection() as HttpURLConnection
                if (downloaded > 0) {
                    conn.setRequestProperty("Range", "bytes=$downloaded-")
                }
                synchronized(this) {
                    // Publishing the connection only while still current means stop() either finds
                    // it and disconnects it, or has already run, and the attempt returns here.
                    if (attempt != mine) return
                    connection = conn
                }
                val code = conn.responseCode
                // This or any later exception lands in the catch below; only DownloadException
                // carries a status into errorCode.
                if (code >= 400 && code != 416) throw DownloadException(code, "HTTP $code ${conn.responseMessage}")
                // 416: the range starts at the end of the file, which is already whole.
                if (code != 416) {
                    // A server that ignores the range sends the whole file, which then starts over.
                    if (code != HttpURLConnection.HTTP_PARTIAL) downloaded = 0
                    // Opened under the lock so an ended attempt never creates or truncates the
                    // file. Append is false when downloaded is 0, so a 200 overwrites any old
                    // bytes.
                    val output = synchronized(this) {
                        if (attempt != mine) return
                        FileOutputStream(file.apply { parentFile?.mkdirs() }, downloaded > 0)
                    }
                    conn.inputStream.use { input ->
                        output.use { downloaded = copy(mine, input, it, downloaded) }
                    }
                }
                // With 416 nothing is read, and downloaded is still the file's length.
                if (attempt == mine) listener?.onSuccess(statusInfo(downloaded))
            } catch (e: Exception) {
                if (attempt == mine) listener?.onFailed(statusInfo(file.length()).apply {
                    // Any other exception, a refused connection included, gives -1, as does the
                    // Wi-Fi refusal.
                    errorCode = (e as? DownloadException)?.code ?: -1
                    errorMsg = e.message ?: e.toString()
                    extraErrorMsg = e.javaClass.name
                })
            }
        }

        /** Appends the body to the file within the throttle and returns the file's size. */
        private fun copy(mine: Int, input: InputStream, output: FileOutputStream, start: Long): Long {
            var downloaded = start
            val buffer = ByteArray(8192)
            // The bytes written since the cap in force was set, and when it was set.
            var cap = 0L
            var capSince = 0L
            var bytesUnderCap = 0L
            while (true) {
                // Runs before every read, so a switch away from Wi-Fi stops the copy within one
                // block.
                checkWifi()
                val read = input.read(buffer)
                if (read < 0) return downloaded
                synchronized(this) {
                    // Checking and writing under one lock keeps an ended attempt from adding bytes
                    // once stop() returns. The throw is never reported, since the attempt has
                    // changed.
                    if (attempt != mine) throw IOException("attempt $mine ended")
                    output.write(buffer, 0, read)
                }
                downloaded += read
                bytesUnderCap += read
                listener?.onProgress(statusInfo(downloaded))
                // Sleeps at most 100 ms at a time, so a new cap, a lifted cap or a stop takes
                // effect quickly.
                while (attempt == mine) {
                    val limit = throttleNetSpeed
                    if (limit != cap) {
                        cap = limit
                        capSince = System.currentTimeMillis()
                        // A changed cap starts a new window that counts only the block just read.
                        bytesUnderCap = read.toLong()
                    }
                    if (limit <= 0) break
                    // Example: a cap of 10,000 with one 8,192-byte block counted gives 819 ms,
                    // minus the time since the window began.
                    val wait = bytesUnderCap * 1000 / limit - (System.currentTimeMillis() - capSince)
                    if (wait <= 0) break
                    Thread.sleep(min(wait, 100))
                }
            }
        }

        private fun checkWifi() {
            if (!onlyWifi) return
            // Without init() the manager is null, the comparison below fails, and an onlyWifi task
            // always fails.
            val manager = appContext?.getSystemService(ConnectivityManager::class.java)
            @Suppress("DEPRECATION")
            if (manager?.activeNetworkInfo?.type != ConnectivityManager.TYPE_WIFI) {
                throw DownloadException(-1, "Only Wi-Fi is allowed, and the active network is not Wi-Fi")
            }
        }

        private fun statusInfo(downloaded: Long): DownloadStatusInfo {
            return DownloadStatusInfo(id.toString(), config.url, config.filePath, config.fileName, downloaded)
        }
    }
}
