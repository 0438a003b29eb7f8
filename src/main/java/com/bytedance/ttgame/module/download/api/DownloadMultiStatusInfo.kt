/*
 * Holds a batch's figures as plain mutable fields for the batch listener and queryDownloadInfo.
 */
package com.bytedance.ttgame.module.download.api

/** The state of a batch. */
class DownloadMultiStatusInfo {
    var status = 0

    /** From 0 to 1. */
    var progress = 0F

    /** Bytes a second. */
    var downloadSpeed = 0L
    var downloadedSize = 0L
    var totalSize = 0L
    var downloadedFilesCount = 0
    var totalFilesCount = 0

    /** The file whose failure stopped the batch, or null. */
    var failedStatusInfo: DownloadStatusInfo? = null
}
