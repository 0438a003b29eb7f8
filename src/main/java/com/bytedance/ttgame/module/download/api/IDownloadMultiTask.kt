/*
 * Controls a batch as a whole: start, pause and delete act on every file, and two kinds of
 * listener report per file and per batch.
 */
package com.bytedance.ttgame.module.download.api

/** A batch of files downloaded together. */
interface IDownloadMultiTask {
    fun getId(): Int

    fun start()

    fun pause()

    fun delete(deleteFile: Boolean)

    /** Bytes a second for the whole batch; -1 lifts the cap. */
    fun setThrottleNetSpeed(throttleNetSpeed: Long)

    fun setOnlyWifi(onlyWifi: Boolean)

    fun subscribe(downloadListener: IDownloadListener)

    fun unSubscribe()

    fun queryDownloadInfo(): DownloadMultiStatusInfo

    fun subscribeMulti(downloadMultiListener: IDownloadMultiListener)

    fun unSubscribeMulti()
}
