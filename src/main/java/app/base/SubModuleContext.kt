package app.base

import android.content.Context
import com.bytedance.ttgame.core.SdkConfig

// What the SDK hands each module at its start.
class SubModuleContext(val context: Context, val config: SdkConfig)
