/*
 * Helpers that run coroutines on a fixed dispatcher. withAppContext suspends the caller until its
 * block finishes on Main.immediate. runIO, runDefault and runMain launch in GlobalScope and return
 * the Job without waiting for it.
 */
package com.misadex

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * 在主线程（立即调度）上下文中执行代码块
 */
suspend fun <T> withAppContext(block: suspend CoroutineScope.() -> T): T {
    return withContext(Dispatchers.Main.immediate, block)
}

/**
 * 在 runBlocking 中通过全局作用域于主线程启动代码块，不等待其完成
 */
fun runBlockingSafe(block: suspend CoroutineScope.() -> Unit) {
    runBlocking {
        // runBlocking waits only for the launch call itself, because the child is started in
        // GlobalScope and not in the runBlocking scope.
        GlobalScope.launch(Dispatchers.Main.immediate, block = block)
    }
}

/**
 * 在 IO 线程执行（启动协程但不等待完成，类似 fire-and-forget）
 * 注意：使用 GlobalScope，请谨慎使用
 */
fun runIO(block: suspend CoroutineScope.() -> Unit): Job {
    return GlobalScope.launch(Dispatchers.IO) {
        block()
    }
}

/**
 * 在默认线程池执行
 */
fun runDefault(block: suspend CoroutineScope.() -> Unit): Job {
    return GlobalScope.launch(Dispatchers.Default) {
        block()
    }
}

/**
 * 在主线程立即执行
 */
fun runMain(block: suspend CoroutineScope.() -> Unit): Job {
    return GlobalScope.launch(Dispatchers.Main.immediate) {
        block()
    }
}
