/*
 * Carries one file's report. The constructor fixes the location and size; DownloadTask sets the
 * error fields only on failure.
 */
package com.bytedance.ttgame.module.download.api

/** What a single-file task reports of its file; taskId is the task's id as a String. */
class DownloadStatusInfo(
    val taskId: String,
    val url: String,
    val filePath: String,
    val fileName: String,
    /** Bytes of the file on disk. */
    val downloadedSize: Long,
) {
    /** The HTTP status of a failed request, or -1 when none came. */
    var errorCode = 0
    /**
     * On failure, the exception's message, or its toString() when it has no message.
     */
    var errorMsg: String? = null
    var extraErrorCode = 0
    var extraErrorMsg: String? = null
}
