/*
 * Registers the generated plugins on a FlutterEngine and calls the "bugly_flutter_plugin" channel
 * as Dart would, checking each call's effect through CrashReport's getters. A reply is an
 * envelope: success is a one-element list holding the result, and null means the method is not
 * implemented.
 */
package com.ixmeto.bugly_flutter_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import com.tencent.bugly.crashreport.CrashReport;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugins.GeneratedPluginRegistrant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuglyFlutterPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Object call(DartExecutor dart, String method, Object args) {
        // Keeps only the reply envelope of the pending call.
        return dart.invokeFromDart("bugly_flutter_plugin", method, args).reply;
    }

    @Test
    public void eachMethodReachesBuglyAndAnUnknownOneIsNotImplemented() {
        FlutterEngine engine = new FlutterEngine(app);
        GeneratedPluginRegistrant.registerWith(engine);
        DartExecutor dart = engine.getDartExecutor();

        Map<String, Object> strategy = new HashMap<>();
        strategy.put("appChannel", "example");
        strategy.put("reportDelay", 2000); // Dart's int arrives as Integer
        Map<String, Object> init = new HashMap<>();
        init.put("appId", "app-1");
        init.put("userStrategy", strategy);
        // init answers success with a null result and passes appId on to CrashReport.
        assertEquals(Collections.singletonList(null), call(dart, "init", init));
        assertEquals("app-1", CrashReport.getAppID());

        call(dart, "setUserId", "user-42");
        assertEquals("user-42", CrashReport.getUserId());
        call(dart, "setUserData", Collections.singletonMap("shop", "north"));
        assertEquals("north", CrashReport.getUserData(app, "shop"));
        call(dart, "setAppChannel", "store");
        assertEquals("store", CrashReport.getAppChannel());
        // An empty channel is ignored, so the previous "store" value stays.
        call(dart, "setAppChannel", "");
        assertEquals("store", CrashReport.getAppChannel());
        Map<String, Object> exception = new HashMap<>();
        exception.put("name", "StateError");
        exception.put("reason", "no element");
        // reportException takes a map with name and reason and answers success with a null result.
        assertEquals(Collections.singletonList(null), call(dart, "reportException", exception));

        // A method the plugin does not know yields a null envelope (notImplemented) rather than an
        // error envelope.
        assertNull(call(dart, "noSuchMethod", null));
    }
}
