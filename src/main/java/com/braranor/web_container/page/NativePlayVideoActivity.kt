/*
 * Plays one video from the JSON in the "jumpParams" extra in a looping Jzvd player, with a poster
 * image shown until playback starts. readIntent fills bean, and startPlay reads it, so readIntent
 * must run before startPlay. Network URLs go through the video proxy, and other strings are played
 * as given. The lifecycle methods keep the player and the accelerometer listener in step: playback
 * pauses and the sensor is unregistered in onPause, and both resume in onResume. All videos are
 * released on destroy.
 */
package com.braranor.web_container.page

import android.hardware.Sensor
import android.hardware.SensorManager
import cn.jzvd.JZDataSource
import cn.jzvd.JZUtils
import cn.jzvd.Jzvd
import com.bumptech.glide.Glide
import com.braranor.web_container.R
import com.braranor.web_container.base.BaseActivity
import com.braranor.web_container.util.VideoProxyHandler
import com.gyf.immersionbar.ImmersionBar
import java.util.LinkedHashMap

class NativePlayVideoActivity : BaseActivity() {

    /**
     * Stays as three empty strings when the intent has no "jumpParams" extra.
     */
    private var bean = NativePlayVideoBean("", "", "")

    private fun readIntent() {
        intent.extras?.getString("jumpParams")?.also {
            // If parsing fails, this falls back to an empty bean, so startPlay still runs, with an
            // empty URL.
            bean = NativePlayVideoBean.parse(it) ?: NativePlayVideoBean("", "", "")
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_play_video
    }

    override fun initListener() {
    }

    override fun initData() {
        readIntent()
        ImmersionBar.with(this).apply {
            statusBarColor(R.color.transparent)
            statusBarDarkFont(false)
            init()
        }
    }

    override fun initView() {
        startPlay()
    }

    @Suppress("UNCHECKED_CAST")
    private fun startPlay() {
        // A URL containing "http" is fetched through the proxy URL. Anything else, such as a local
        // path, goes straight to the player.
        val url: String = if (!bean.url.contains("http") && !bean.url.contains("https")) {
            bean.url
        } else {
            VideoProxyHandler.getProxy(this@NativePlayVideoActivity).getProxyUrl(bean.url)
        }
        // The data source has one entry, keyed "高清", and index 0 selects it.
        val dataSource = JZDataSource(LinkedHashMap<String, String>().apply { put("高清", url) }, bean.name)
        dataSource.currentUrlIndex = 0
        dataSource.looping = true
        dataSource.headerMap["key"] = ""
        findViewById<MyJzvdStd>(R.id.jz_video).setUp(dataSource, 0)
        // These values give the player a 9:16 portrait ratio.
        findViewById<MyJzvdStd>(R.id.jz_video).widthRatio = 9
        findViewById<MyJzvdStd>(R.id.jz_video).heightRatio = 16

        val defCover = bean.url + "?x-oss-process=video/snapshot,m_fast,t_1000"
        // A blank coverImage falls back to the video URL with a snapshot-processing query
        // appended.
        val realCover = if (bean.coverImage.isNotBlank()) bean.coverImage else defCover
        Glide.with(this)
            .load(realCover)
            .into(findViewById<MyJzvdStd>(R.id.jz_video).posterImageView)
        findViewById<MyJzvdStd>(R.id.jz_video).startVideo()
    }

    override fun onDestroy() {
        super.onDestroy()
        Jzvd.releaseAllVideos()
    }

    override fun onPause() {
        super.onPause()
        mSensorManager?.unregisterListener(mSensorEventListener)
        // Passing null as the URL argument is the call used here to clear saved playback progress.
        JZUtils.clearSavedProgress(this, null)
        Jzvd.goOnPlayOnPause()
    }

    override fun onResume() {
        super.onResume()
        // The auto-fullscreen listener is registered only while the activity is resumed, and only
        // if the device has an accelerometer.
        val mSensor = mSensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (mSensor != null) {
            mSensorManager?.registerListener(
                mSensorEventListener,
                mSensor, SensorManager.SENSOR_DELAY_NORMAL
            )
        }
        Jzvd.goOnPlayOnResume()
    }

    private val mSensorManager: SensorManager? by lazy {
        // "sensor" is the value of Context.SENSOR_SERVICE.
        getSystemService("sensor") as SensorManager
    }
    private val mSensorEventListener: Jzvd.JZAutoFullscreenListener by lazy {
        Jzvd.JZAutoFullscreenListener()
    }
}
