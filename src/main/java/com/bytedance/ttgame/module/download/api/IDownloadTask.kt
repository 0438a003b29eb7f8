/*
 * Controls one file's download. DownloadTask rereads the cap and the Wi-Fi setting while copying,
 * so changes reach a running attempt.
 */
package com.bytedance.ttgame.module.download.api

/** One file's download. */
interface IDownloadTask {
    val id: Int

    fun start()

    fun pause()

    fun delete(deleteFile: Boolean)

    /** Bytes a second; -1 lifts the cap. */
    fun setThrottleNetSpeed(throttleNetSpeed: Long)

    fun setOnlyWifi(onlyWifi: Boolean)

    /** A later call replaces the listener. */
    fun subscribe(listener: IDownloadListener)
}
