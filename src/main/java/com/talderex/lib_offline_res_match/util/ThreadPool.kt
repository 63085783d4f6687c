/*
 * Keeps one process-wide cached thread pool behind getInstance(); execute() hands each runnable to
 * it, which reuses an idle thread or starts a new one.
 */
package com.talderex.lib_offline_res_match.util

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ThreadPool private constructor() {

    private val executor: ExecutorService = Executors.newCachedThreadPool()

    fun execute(runnable: Runnable) {
        executor.execute(runnable)
    }

    companion object {
        private val instance = ThreadPool()

        @JvmStatic
        fun getInstance(): ThreadPool? = instance
    }
}
