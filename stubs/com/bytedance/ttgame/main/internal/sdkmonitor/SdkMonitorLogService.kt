package com.bytedance.ttgame.main.internal.sdkmonitor

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * A stand-in for the monitoring service, whose server can't be had here: it keeps each event it is
 * given, name and parameters, in events, in order, and writes it to the log.
 */
class SdkMonitorLogService : ISdkMonitorLogService {
    val events = CopyOnWriteArrayList<Pair<String, JSONObject>>()

    override fun monitorEvent(serviceName: String, category: JSONObject, metric: JSONObject?, extra: JSONObject?) {
        events += serviceName to category
        Log.i("SdkMonitor", "$serviceName $category $metric $extra")
    }
}
