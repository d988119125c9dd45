package com.bytedance.ttgame.core

import org.json.JSONObject

// The SDK's config, as the game gives it.
class SdkConfig(@JvmField val rawConfig: JSONObject)
