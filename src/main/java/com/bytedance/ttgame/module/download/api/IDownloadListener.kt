/*
 * Receives one task's events. onPause and onDelete come on the caller's thread, the rest on the
 * download thread.
 */
package com.bytedance.ttgame.module.download.api

interface IDownloadListener {
    fun onStart(statusInfo: DownloadStatusInfo)

    fun onProgress(statusInfo: DownloadStatusInfo)

    fun onPause(statusInfo: DownloadStatusInfo)

    fun onDelete(statusInfo: DownloadStatusInfo)

    fun onSuccess(statusInfo: DownloadStatusInfo)

    fun onFailed(statusInfo: DownloadStatusInfo)
}
