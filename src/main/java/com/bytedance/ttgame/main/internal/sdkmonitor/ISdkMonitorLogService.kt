/*
 * Declares the one call that hands an event's JSON category, metric and extra to monitoring.
 */
package com.bytedance.ttgame.main.internal.sdkmonitor

import org.json.JSONObject

/** Sends an event to the monitoring service. */
interface ISdkMonitorLogService {
    fun monitorEvent(serviceName: String, category: JSONObject, metric: JSONObject?, extra: JSONObject?)
}
