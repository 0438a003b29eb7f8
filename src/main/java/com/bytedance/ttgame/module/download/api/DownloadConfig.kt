package com.bytedance.ttgame.module.download.api

/** One file of a batch: it is fetched from url into the file fileName in the folder filePath. */
data class DownloadConfig(
    val url: String,
    val filePath: String,
    val fileName: String,
    /** The size in bytes that the caller expects; the batch's total size adds these up. */
    val expectFileLength: Long,
)
