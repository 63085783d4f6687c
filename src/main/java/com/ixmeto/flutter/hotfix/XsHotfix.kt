/*
 * Public entry point that forwards to XsHotFixStarter: init passes on the application, and
 * hookFlutterShellArgs passes the engine's shell arguments to start.
 */
package com.ixmeto.flutter.hotfix

import com.ixmeto.flutter.hotfix.internal.XsHotFixStarter
import io.flutter.app.FlutterApplication
import io.flutter.embedding.engine.FlutterShellArgs

object XsHotfix {

    fun init(app: FlutterApplication) {
        XsHotFixStarter.init(app)
    }

    fun hookFlutterShellArgs(shellArgs: FlutterShellArgs) {
        XsHotFixStarter.start(shellArgs)
    }
}
