package com.bytedance.ttgame.framework.module.spi

import java.util.ServiceLoader

// Gives the service registered under META-INF/services, the same instance on every call.
object ModuleManager {
    private val services = HashMap<Class<*>, Any>()

    @JvmStatic
    @Synchronized
    fun <T : Any> getService(clazz: Class<T>): T? {
        // The first provider found is kept; none found gives null, which is not kept, so later
        // calls look again.
        val service = services[clazz] ?: ServiceLoader.load(clazz, clazz.classLoader).firstOrNull()?.also { services[clazz] = it }
        return clazz.cast(service)
    }
}
