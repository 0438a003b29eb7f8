/*
 * Receives a batch's events, each with a DownloadMultiStatusInfo whose figures the tests copy when
 * the call arrives.
 */
package com.bytedance.ttgame.module.download.api

interface IDownloadMultiListener {
    fun onMultiStart(statusInfo: DownloadMultiStatusInfo)

    fun onMultiProgress(statusInfo: DownloadMultiStatusInfo)

    fun onMultiPause(statusInfo: DownloadMultiStatusInfo)

    fun onMultiDelete(statusInfo: DownloadMultiStatusInfo)

    fun onMultiSuccess(statusInfo: DownloadMultiStatusInfo)

    fun onMultiFailed(statusInfo: DownloadMultiStatusInfo)
}
