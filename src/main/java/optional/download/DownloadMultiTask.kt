/*
 * Runs a batch of downloads from one multi-config, with up to four child tasks active at once and
 * the rest queued until a running one succeeds. start() creates the child tasks once, launches the
 * active ones, fills in the totals and begins a Handler loop. Every 200 ms that loop recomputes
 * aggregate progress and a smoothed speed and notifies the multi listener. Each child gets a
 * TaskListener, which forwards its events to the single-task listener, folds its byte count into
 * the shared statusInfo, promotes a queued task on success, and on failure stops the loop and
 * pauses the running tasks. Start, pause, delete, success and failure are reported to the SDK
 * monitor service when that service is available.
 */
package optional.download

import android.os.Handler
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.main.internal.sdkmonitor.ISdkMonitorLogService
import com.bytedance.ttgame.module.download.DownloadService
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadMultiConfig
import com.bytedance.ttgame.module.download.api.DownloadMultiStatusInfo
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadMultiListener
import com.bytedance.ttgame.module.download.api.IDownloadMultiTask
import com.bytedance.ttgame.module.download.api.IDownloadService
import com.bytedance.ttgame.module.download.api.IDownloadTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import kotlin.math.min
import org.json.JSONObject
import timber.log.Timber

/**
 * The order of configList decides scheduling: the first four entries start at once and the
 * remaining entries wait in pendingTasks in list order.
 */
class DownloadMultiTask(val multiConfig: DownloadMultiConfig) : IDownloadMultiTask {

    companion object {
        // 同时下载的最大文件数
        private const val MAX_CONCURRENT_DOWNLOAD_COUNT = 4

        // 刷新下载进度的间隔时间：200ms
        private const val PROGRESS_UPDATE_INTERVAL = 200L

        // 检查下载进度间隔时间：3s
        private const val CHECK_PROGRESS_INTERVAL = 3000L

        /**
         * Bytes per mebibyte, used to turn the byte speed into MB in the success report.
         */
        private const val MB = 1048576

        /**
         * Values written to statusInfo.status as the batch moves between states.
         */
        private const val STATUS_DOWNLOADING = 1
        private const val STATUS_SUCCESS = 2
        private const val STATUS_FAILED = 3
        private const val STATUS_PAUSED = 4
        private const val STATUS_DELETED = 5

        private const val REPORT_DOWNLOAD_COMMON = "download_multi_common"
        private const val REPORT_DOWNLOAD_FAILED = "download_multi_failed"

        private const val REPORT_STATUS = "status"
        private const val REPORT_DOWNLOAD_START = "download_start"
        private const val REPORT_DOWNLOAD_PAUSE = "download_pause"
        private const val REPORT_DOWNLOAD_CANCEL = "download_cancel"
        private const val REPORT_DOWNLOAD_SUCCESS = "download_success"
        private const val REPORT_DOWNLOADED_SIZE = "downloaded_size"
        private const val REPORT_DOWNLOADED_FILES_COUNT = "downloaded_files_count"
        private const val REPORT_TOTAL_SIZE = "total_size"
        private const val REPORT_TOTAL_FILES_COUNT = "total_files_count"
        private const val REPORT_DOWNLOAD_SPEED = "download_speed"
        private const val REPORT_ONLY_WIFI = "only_wifi"
        private const val REPORT_THROTTLE_NET_SPEED = "throttle_net_speed"

        private const val REPORT_ERROR_MSG = "error_msg"
        private const val REPORT_EXTRA_STATUS = "extra_status"
        private const val REPORT_EXTRA_ERROR_MSG = "extra_error_msg"
        private const val REPORT_URL = "url"
        private const val REPORT_FILE_PATH = "file_path"
        private const val REPORT_FILE_NAME = "file_name"
    }

    /**
     * Computed on first access and then fixed for getId and toString.
     */
    private val multiTaskId by lazy { multiConfig.hashCode() }

    private val downloadService: IDownloadService = DownloadService()

    private var listener: IDownloadListener? = null
    private var multiListener: IDownloadMultiListener? = null

    private val statusInfo = DownloadMultiStatusInfo()

    private var initialized = false

    /**
     * Keyed by the task id as a string, because TaskListener looks tasks up by the taskId carried
     * in each status callback.
     */
    private val runningTasks = ConcurrentHashMap<String, IDownloadTask>()

    private val pendingTasks = LinkedBlockingQueue<IDownloadTask>()

    /**
     * Succeeded tasks are kept so that delete can remove their files and queue them again.
     */
    private val finishedTasks = LinkedBlockingQueue<IDownloadTask>()

    /**
     * A Handler built with no Looper argument binds to the constructing thread's Looper, so the
     * progress loop runs on that thread, and construction fails on a thread without a Looper.
     */
    private var handler = Handler()

    /**
     * Last byte count each task reported, so updateProgress adds only the growth since that task's
     * previous report.
     */
    private val taskDownloadedSizes = ConcurrentHashMap<String, Long>()

    /**
     * Up to five per-tick byte deltas used to smooth the reported speed.
     */
    private val speedSamples = LinkedBlockingQueue<Long>()
    private var lastDownloadedSize = 0L

    /**
     * The enabled flags record that a caller set the value, so startTask reapplies it to tasks
     * started later without pushing defaults onto tasks that were never configured.
     */
    private var throttleEnabled = false
    private var throttleNetSpeed = 0L
    private var onlyWifiEnabled = false
    private var onlyWifi = false

    /**
     * Zero means no child progress has arrived yet, which turns off the stall check in the
     * progress loop.
     */
    private var lastProgressTime = 0L

    override fun getId(): Int {
        return multiTaskId
    }

    override fun start() {
        Timber.w("DownloadMultiTask, start(), $this")
        // After a delete, initialized stays true, so a new start reuses the same task objects
        // instead of creating new ones.
        createTasks()
        for (task in runningTasks.values) {
            startTask(task)
        }
        statusInfo.status = STATUS_DOWNLOADING
        statusInfo.failedStatusInfo = null
        // Totals are computed only while zero, so they carry over across pause, delete and
        // restart. For example, expected lengths of 10 MB and 30 MB give a totalSize of 40 MB.
        if (statusInfo.totalFilesCount == 0) {
            statusInfo.totalFilesCount = multiConfig.configList.size
        }
        if (statusInfo.totalSize == 0L) {
            var totalSize = 0L
            for (config in multiConfig.configList) {
                totalSize += config.expectFileLength
            }
            statusInfo.totalSize = totalSize
        }

        multiListener?.onMultiStart(statusInfo)
        reportStatus(REPORT_DOWNLOAD_START)

        // A start while already running replaces the progress loop instead of adding a second one.
        cancelProgressUpdates()
        scheduleProgressUpdates()
    }

    /**
     * Only running tasks are paused; pending tasks were never started. Speed is zeroed because the
     * loop that would update it stops here.
     */
    override fun pause() {
        Timber.w("DownloadMultiTask, pause(), $this")
        cancelProgressUpdates()
        for (task in runningTasks.values) {
            task.pause()
        }
        statusInfo.status = STATUS_PAUSED
        statusInfo.downloadSpeed = 0
        multiListener?.onMultiPause(statusInfo)
        reportStatus(REPORT_DOWNLOAD_PAUSE)
    }

    override fun delete(deleteFile: Boolean) {
        Timber.w("DownloadMultiTask, delete($deleteFile), $this")
        cancelProgressUpdates()
        for (task in runningTasks.values) {
            task.delete(deleteFile)
        }
        // Each finished task is deleted and placed back into runningTasks while it holds fewer
        // than four entries, otherwise into pendingTasks, so a later start downloads it again.
        while (finishedTasks.size > 0) {
            finishedTasks.poll()?.also { task ->
                task.delete(deleteFile)
                if (runningTasks.size < MAX_CONCURRENT_DOWNLOAD_COUNT) {
                    runningTasks[task.id.toString()] = task
                } else {
                    pendingTasks.offer(task)
                }
            }
        }
        // totalSize and totalFilesCount are kept, so progress after a restart still divides by the
        // original totals.
        statusInfo.status = STATUS_DELETED
        statusInfo.downloadedSize = 0L
        statusInfo.downloadedFilesCount = 0
        statusInfo.progress = 0F
        statusInfo.downloadSpeed = 0L

        multiListener?.onMultiDelete(statusInfo)

        reportStatus(REPORT_DOWNLOAD_CANCEL)

        // This also clears the throttle and Wi-Fi settings, so a restarted batch does not apply
        // them until they are set again.
        resetState()
    }

    override fun setThrottleNetSpeed(throttleNetSpeed: Long) {
        throttleEnabled = true
        this.throttleNetSpeed = throttleNetSpeed
        // Divides the limit evenly across running tasks with integer division, while -1 passes
        // through unchanged. For example, 4194304 with three running tasks gives 1398101 each.
        // Pending tasks get their share only when startTask runs.
        val speedPerTask = if (throttleNetSpeed == -1L || runningTasks.isEmpty()) throttleNetSpeed else throttleNetSpeed / runningTasks.size
        for (task in runningTasks.values) {
            task.setThrottleNetSpeed(speedPerTask)
        }
    }

    /**
     * Applied now to running tasks and later to each task that startTask launches.
     */
    override fun setOnlyWifi(onlyWifi: Boolean) {
        onlyWifiEnabled = true
        this.onlyWifi = onlyWifi
        for (task in runningTasks.values) {
            task.setOnlyWifi(onlyWifi)
        }
    }

    override fun subscribe(downloadListener: IDownloadListener) {
        Timber.w("DownloadMultiTask, subscribe(), $this")
        // Only one listener is kept; a new subscribe replaces the previous one.
        this.listener = downloadListener
    }

    override fun unSubscribe() {
        Timber.w("DownloadMultiTask, unSubscribe(), $this")
        this.listener = null
    }

    /**
     * Returns the same object that the progress loop and callbacks keep changing, not a snapshot.
     */
    override fun queryDownloadInfo(): DownloadMultiStatusInfo {
        return statusInfo
    }

    override fun subscribeMulti(downloadMultiListener: IDownloadMultiListener) {
        Timber.w("DownloadMultiTask, subscribeMulti(), $this")
        this.multiListener = downloadMultiListener
    }

    override fun unSubscribeMulti() {
        Timber.w("DownloadMultiTask, unSubscribeMulti(), $this")
        this.multiListener = null
    }

    private fun createTasks() {
        if (!initialized) {
            initialized = true
            val configList = multiConfig.configList
            for (i in 0 until configList.size) {
                val task = createTask(configList[i])
                if (i < MAX_CONCURRENT_DOWNLOAD_COUNT) {
                    runningTasks[task.id.toString()] = task
                } else {
                    pendingTasks.offer(task)
                }
            }
        }
    }

    private fun createTask(config: DownloadConfig): IDownloadTask {
        return downloadService.obtainDownloadTask(config)
    }

    private fun buildMonitorParams(): JSONObject {
        val params = JSONObject()
        params.put(REPORT_DOWNLOADED_SIZE, statusInfo.downloadedSize)
        params.put(REPORT_TOTAL_SIZE, statusInfo.totalSize)
        params.put(REPORT_DOWNLOADED_FILES_COUNT, statusInfo.downloadedFilesCount)
        params.put(REPORT_TOTAL_FILES_COUNT, statusInfo.totalFilesCount)
        params.put(REPORT_ONLY_WIFI, onlyWifi)
        params.put(REPORT_THROTTLE_NET_SPEED, throttleNetSpeed)
        return params
    }

    private fun reportStatus(status: String) {
        val params = buildMonitorParams()
        params.put(REPORT_STATUS, status)
        if (REPORT_DOWNLOAD_SUCCESS == status) {
            // Uses the last speed computed by the progress loop, which is cancelled just before a
            // success is reported.
            params.put(REPORT_DOWNLOAD_SPEED, statusInfo.downloadSpeed.toFloat() / MB)
        }
        // When no monitor service is registered, the event is silently dropped.
        val logService = ModuleManager.getService(ISdkMonitorLogService::class.java)
        logService?.monitorEvent(REPORT_DOWNLOAD_COMMON, params, null, null)
    }

    private fun reportFailure() {
        val params = buildMonitorParams()
        statusInfo.failedStatusInfo?.let {
            // Unlike the common report, the status field here holds the failing task's error code
            // as a string.
            params.put(REPORT_STATUS, it.errorCode.toString())
            params.put(REPORT_ERROR_MSG, it.errorMsg)
            params.put(REPORT_EXTRA_STATUS, it.extraErrorCode.toString())
            params.put(REPORT_EXTRA_ERROR_MSG, it.extraErrorMsg)
            params.put(REPORT_URL, it.url)
            params.put(REPORT_FILE_PATH, it.filePath)
            params.put(REPORT_FILE_NAME, it.fileName)
        }
        val logService = ModuleManager.getService(ISdkMonitorLogService::class.java)
        logService?.monitorEvent(REPORT_DOWNLOAD_FAILED, params, null, null)
    }

    private fun startTask(task: IDownloadTask) {
        if (throttleEnabled) {
            // When a queued task is promoted, it is already in runningTasks, so the share divides
            // by the count that includes it.
            val speedPerTask = if (throttleNetSpeed == -1L || runningTasks.isEmpty()) throttleNetSpeed else throttleNetSpeed / runningTasks.size
            task.setThrottleNetSpeed(speedPerTask)
        }
        if (onlyWifiEnabled) {
            task.setOnlyWifi(onlyWifi)
        }
        // Every launch subscribes a fresh TaskListener, which routes that task's events into this
        // batch.
        task.subscribe(TaskListener())
        task.start()
    }

    /**
     * Synchronized because callbacks from several tasks can update the aggregate at once. A task
     * that reports 300 and then 500 adds 300 and then 200. After a delete clears the map, its next
     * report counts in full again.
     */
    @Synchronized
    private fun updateProgress(info: DownloadStatusInfo) {
        val currentTaskDownloadedSize = info.downloadedSize
        val lastTaskDownloadedSize: Long? = taskDownloadedSizes[info.taskId]
        if (lastTaskDownloadedSize == null) {
            statusInfo.downloadedSize += currentTaskDownloadedSize
        } else {
            val diff = currentTaskDownloadedSize - lastTaskDownloadedSize
            statusInfo.downloadedSize += diff
        }
        taskDownloadedSizes[info.taskId] = currentTaskDownloadedSize
    }

    private fun scheduleProgressUpdates() {
        // Takes the current total as the baseline, so the first speed sample excludes bytes
        // downloaded before this start.
        lastDownloadedSize = statusInfo.downloadedSize
        handler.postDelayed(object : Runnable {
            override fun run() {
                val now = System.currentTimeMillis()
                // If no child has reported progress for more than 3 s, each running task is
                // started again. lastProgressTime is not refreshed here, so the restart repeats on
                // every tick until progress arrives.
                if (lastProgressTime > 0 && now - lastProgressTime > CHECK_PROGRESS_INTERVAL) {
                    Timber.w("DownloadMultiTask, onMultiProgress, restart tasks")
                    for (task in runningTasks.values) {
                        task.start()
                    }
                }
                statusInfo.status = STATUS_DOWNLOADING
                // The guard avoids dividing by zero, and the clamp keeps progress at or below 1.
                // For example, 30 MB of 40 MB gives 0.75.
                if (statusInfo.totalSize != 0L) {
                    statusInfo.progress = min((statusInfo.downloadedSize.toDouble() / statusInfo.totalSize).toFloat(), 1F)
                }
                statusInfo.downloadSpeed = calculateSpeed()
                multiListener?.onMultiProgress(statusInfo)
                // The runnable reposts itself, so only cancelProgressUpdates ends the loop.
                handler.postDelayed(this, PROGRESS_UPDATE_INTERVAL)
            }
        }, PROGRESS_UPDATE_INTERVAL)
    }

    private fun cancelProgressUpdates() {
        // The handler is private to this object, so clearing all its callbacks removes only this
        // loop.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Converts the per-tick deltas to bytes per five ticks, which is about one second at 200 ms.
     * Samples of 100, 200 and 300 give 600 * 5 / 3 = 1000. Once five samples are held, the result
     * is simply their sum.
     */
    private fun calculateSpeed(): Long {
        val currentSize = statusInfo.downloadedSize
        val diff = currentSize - lastDownloadedSize
        lastDownloadedSize = currentSize
        val sampleSize = 5L
        if (speedSamples.size >= sampleSize) {
            speedSamples.poll()
        }
        speedSamples.offer(diff)
        val totalSpeedInSamplePeriod = speedSamples.sum()
        return if (speedSamples.isEmpty()) 0L else (totalSpeedInSamplePeriod * sampleSize / speedSamples.size)
    }

    private fun resetState() {
        taskDownloadedSizes.clear()
        speedSamples.clear()
        throttleNetSpeed = 0L
        throttleEnabled = false
        onlyWifi = false
        onlyWifiEnabled = false
        lastDownloadedSize = 0L
        lastProgressTime = 0L
    }

    override fun toString(): String {
        return "DownloadMultiTask(id=${multiTaskId})"
    }

    /**
     * One instance is created per started task. It forwards that task's events to the single-task
     * listener and updates this batch's aggregate state.
     */
    inner class TaskListener : IDownloadListener {

        override fun onStart(statusInfo: DownloadStatusInfo) {
            listener?.onStart(statusInfo)
        }

        override fun onPause(statusInfo: DownloadStatusInfo) {
            listener?.onPause(statusInfo)
        }

        override fun onDelete(statusInfo: DownloadStatusInfo) {
            listener?.onDelete(statusInfo)
        }

        override fun onProgress(statusInfo: DownloadStatusInfo) {
            // Records when a child last made progress, which the stall check reads.
            lastProgressTime = System.currentTimeMillis()
            listener?.onProgress(statusInfo)
            updateProgress(statusInfo)
        }

        override fun onSuccess(statusInfo: DownloadStatusInfo) {
            listener?.onSuccess(statusInfo)
            updateProgress(statusInfo)
            // Locking runningTasks makes removing the finished task and promoting the next pending
            // one a single step when several tasks succeed at once.
            synchronized(runningTasks) {
                val task = runningTasks[statusInfo.taskId]
                if (task != null) {
                    finishedTasks.offer(task)
                    runningTasks.remove(statusInfo.taskId)
                    pendingTasks.poll()?.also {
                        runningTasks[it.id.toString()] = it
                        startTask(it)
                    }
                }
            }
            this@DownloadMultiTask.statusInfo.apply {
                synchronized(this) {
                    downloadedFilesCount += 1
                    // The batch is complete when the success count reaches the number of configs.
                    // At that point the loop stops and progress is forced to exactly 1.
                    if (downloadedFilesCount == multiConfig.configList.size) {
                        cancelProgressUpdates()
                        status = STATUS_SUCCESS
                        progress = 1F
                        multiListener?.onMultiSuccess(this)
                        reportStatus(REPORT_DOWNLOAD_SUCCESS)
                    }
                }
            }
        }

        override fun onFailed(statusInfo: DownloadStatusInfo) {
            // The loop stops first so that no later progress tick overwrites the failed status.
            cancelProgressUpdates()
            listener?.onFailed(statusInfo)
            this@DownloadMultiTask.statusInfo.apply {
                synchronized(this) {
                    status = STATUS_FAILED
                    failedStatusInfo = statusInfo
                    multiListener?.onMultiFailed(this)
                }
            }
            reportFailure()
            // Only running tasks are paused; pending tasks stay queued for a later start.
            for (task in runningTasks.values) {
                task.pause()
            }
        }
    }
}
