/*
 * Finds the first ServiceLoader implementation of an interface and caches it, so later calls
 * return the same instance.
 */
package com.bytedance.ttgame.framework.module.spi

import java.util.ServiceLoader
import java.util.concurrent.ConcurrentHashMap

/** The module framework's service lookup: the implementation that META-INF/services names, made once. */
object ModuleManager {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    /** Returns null when no implementation is registered. */
    @JvmStatic
    fun <T : Any> getService(type: Class<T>): T? {
        // A missing implementation returns before storing anything, so it is looked up again on
        // each call.
        return type.cast(services.getOrPut(type) { ServiceLoader.load(type).firstOrNull() ?: return null })
    }
}
