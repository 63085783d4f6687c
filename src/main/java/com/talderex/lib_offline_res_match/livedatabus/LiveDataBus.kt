package com.talderex.lib_offline_res_match.livedatabus

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * Named channels shared by the library and the web container. A key names one channel of each kind.
 */
class LiveDataBus private constructor() {

    private val aliveOwnerChannels = HashMap<String, MutableLiveData<Any?>>()
    private val defaultChannels = HashMap<String, MutableLiveData<Any?>>()

    /** An observer gets only what is posted after it joined; the last value is not replayed to it. */
    @Synchronized
    fun <T> getAliveOwnerChannel(key: String): MutableLiveData<T> =
        aliveOwnerChannels.getOrPut(key) { AliveOwnerLiveData() } as MutableLiveData<T>

    /** Plain LiveData: a new observer also gets the last value posted. */
    @Synchronized
    fun <T> getDefaultChannel(key: String): MutableLiveData<T> =
        defaultChannels.getOrPut(key) { MutableLiveData() } as MutableLiveData<T>

    private class AliveOwnerLiveData<T> : MutableLiveData<T>() {
        private var version = 0

        override fun setValue(value: T) {
            version++
            super.setValue(value)
        }

        override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
            val joinedAt = version
            super.observe(owner, Observer<T> { value -> if (version > joinedAt) observer.onChanged(value) })
        }
    }

    companion object {
        private val instance = LiveDataBus()

        @JvmStatic
        fun get(): LiveDataBus = instance
    }
}
