// Stand-in for Flutter's PlatformViewRegistry: keeps the factories by view type, and creates a view
// as Flutter does when a Dart widget of that type is built.
package io.flutter.plugin.platform;

import android.content.Context;
import java.util.HashMap;
import java.util.Map;

public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private int nextId;

    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        if (factories.containsKey(viewTypeId)) return false;
        factories.put(viewTypeId, factory);
        return true;
    }

    /** What Flutter does when a platform view of this type is shown: the new view gets the next id. */
    public PlatformView createView(Context context, String viewTypeId, Object args) {
        return factories.get(viewTypeId).create(context, nextId++, args);
    }
}
