// Stand-in for AMap's TextureMapView (com.amap.api:3dmap): the same map view as MapView here, as the
// stand-in draws nothing.
package com.amap.api.maps;

import android.content.Context;

public class TextureMapView extends MapView {
    public TextureMapView(Context context) {
        super(context);
    }
}
