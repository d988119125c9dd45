/*
 * On init, stores the submodule context in a static field, then initialises the registered Adjust
 * service with that context's context and config.
 */
package com.bytedance.ttgame.module.adjust

import com.bytedance.ttgame.framework.module.spi.ModuleLifecycle
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.adjust.api.IAdjustService
import app.base.SubModuleContext

class Lifecycle : ModuleLifecycle{
    companion object {
        @JvmField
        var moduleContext: SubModuleContext? = null
    }
    override fun onInit(subModuleContext: SubModuleContext) {
        moduleContext = subModuleContext
        // The !! throws if no IAdjustService is registered. moduleContext has already been set by
        // then.
        ModuleManager.getService(IAdjustService::class.java)!!.init(
            subModuleContext.context,
            subModuleContext.config
        )
    }
}
