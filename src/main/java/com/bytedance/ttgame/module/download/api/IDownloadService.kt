/*
 * Makes one task per file config; the task does nothing until started.
 */
package com.bytedance.ttgame.module.download.api

interface IDownloadService {
    fun obtainDownloadTask(config: DownloadConfig): IDownloadTask
}
