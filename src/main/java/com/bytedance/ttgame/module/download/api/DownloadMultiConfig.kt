package com.bytedance.ttgame.module.download.api

/** A batch of files. Equal lists give equal configs and equal hash codes, and so equal batch ids. */
data class DownloadMultiConfig(val configList: List<DownloadConfig>)
