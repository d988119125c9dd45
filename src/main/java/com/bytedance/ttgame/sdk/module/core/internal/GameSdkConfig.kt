package com.bytedance.ttgame.sdk.module.core.internal

// The game SDK's shared config values.
object GameSdkConfig {
    /**
     * The last adid set; passing null clears it.
     */
    private var adid: String? = null

    @JvmStatic
    fun setAdid(adid: String?) {
        this.adid = adid
    }
}
