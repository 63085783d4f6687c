/*
 * Subclass of JzvdStd adding only the code and XML constructors.
 */
package com.braranor.web_container.page

import android.content.Context
import android.util.AttributeSet
import cn.jzvd.JzvdStd

class MyJzvdStd : JzvdStd {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}
