// Stand-in for Google's Firebase, which can't run here without the Android Gradle build.
package com.google.firebase

import android.content.Context

class FirebaseApp {
    companion object {
        @JvmStatic
        fun initializeApp(context: Context) = FirebaseApp()
    }
}
