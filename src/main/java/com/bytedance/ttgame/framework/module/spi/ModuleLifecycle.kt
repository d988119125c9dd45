package com.bytedance.ttgame.framework.module.spi

import app.base.SubModuleContext

// The SDK inits each module registered as this.
interface ModuleLifecycle {
    /**
     * The host calls it, through ServiceLoader, before any module's service is fetched.
     */
    fun onInit(subModuleContext: SubModuleContext)
}
