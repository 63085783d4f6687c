// Stand-in for AMap search's AMapException (com.amap.api:search): the result code of a search.
package com.amap.api.services.core;

public class AMapException {
    public static final int CODE_AMAP_SUCCESS = 1000;
}
