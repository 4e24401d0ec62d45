/*
 * Binds to the proxy or VPN service chosen by DataStore.serviceType and relays its AIDL events to
 * a BindCallback. bindService starts the bind. onServiceConnected stores the binder, links to its
 * death if linkToDeath is set, registers aidlCallback with the interval, then calls
 * onServiceReady. aidlCallback forwards status, elapsed, plugin, traffic and speed events to the
 * main thread through runMain and also saves each status to DataStore. unbindService, binderDied
 * and onServiceDisconnected share the bound, registered, binder and service fields, and each step
 * checks or clears them.
 */
package com.misadex

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import net.evraren.atom.aidl.SpeedDisplayData
import net.evraren.atom.aidl.TrafficData
import net.evraren.atom.bg.ProxyService
import net.evraren.atom.bg.ServiceCore
import net.evraren.atom.bg.VpnService
import net.evraren.atom.database.DataStore
import java.util.NoSuchElementException

/**
 * 服务绑定工具类
 * 用于绑定 VPN 服务到应用并监控服务状态变化
 */
class ServiceBinder(
    intervalMs: Int,
    linkToDeath: Boolean
) : ServiceConnection, IBinder.DeathRecipient {

    /**
     * Blocks a second bindService call and decides whether unbindService calls
     * Context.unbindService.
     */
    private var bound = false
    /**
     * True only while aidlCallback is registered with the current service; it prevents double
     * registration and skips unregistering otherwise.
     */
    private var registered = false
    private var binder: IBinder? = null
    private var callback: BindCallback? = null
    private var service: IService? = null
    /**
     * The interval in milliseconds passed to registerCallback; setIntervalMs replaces it.
     */
    private var intervalMs = intervalMs
    /**
     * When false, neither linkToDeath nor unlinkToDeath is called.
     */
    private var linkToDeath = linkToDeath

    /**
     * VPN 服务状态回调
     */
    interface BindCallback {
        fun onServiceReady(service: IService)
        fun onServiceDied()
        fun onDisconnected()
        fun onElapsed(id: Long)
        fun onTraffic(data: TrafficData)
        fun onSpeed(data: SpeedDisplayData)
        fun onStateChanged(state: StatusCode, profileName: String, msg: String)
        fun onPluginEvent(profileName: String, pluginName: String)
    }

    companion object {
        /**
         * 根据 DataStore 中配置的服务类型返回对应的服务类
         * @return VPN 服务类类型对象
         */
        fun resolveServiceClass(): Class<*> {
            // Any other value throws UnknownError, so bindService fails for an unrecognised
            // serviceType.
            return when (DataStore.serviceType) {
                "proxy" -> ProxyService::class.java
                "vpn" -> VpnService::class.java
                else -> throw UnknownError()
            }
        }
    }

    private val aidlCallback = object : ServiceCallback.Listener() {
        /**
         * VPN 服务状态变化回调
         * 当 VPN 连接状态发生变化时触发
         * @param state 新的连接状态码
         * @param profileName 配置名称
         * @param msg 附加消息
         */
        override fun onStatusChanged(state: Int, profileName: String, msg: String) {
            // Negative states are ignored; the others index StatusCode.values(), so the service's
            // codes must follow the enum's ordinal order.
            if (state < 0) return
            val status = StatusCode.values()[state]
            // 保存最新状态到共享存储
            DataStore.setStatus(status)
            callback?.let {
                // Every status change, not only failures, reaches the callback through
                // onStateChanged, dispatched to the main thread.
                runMain { it.onStateChanged(status, profileName, msg) }
            }
        }

        /**
         * 长整型 ID 更新回调
         * @param id 服务端传来的 ID
         */
        override fun elapsedUpdated(id: Long) {
            // Each forwarder reads callback when its event arrives, so events that arrive after
            // unbindService clears callback are dropped.
            callback?.let {
                runMain { it.onElapsed(id) }
            }
        }

        /**
         * 插件事件回调
         * @param profileName 配置名称
         * @param pluginName 插件名称
         */
        override fun pluginEvent(profileName: String, pluginName: String) {
            callback?.let {
                runMain { it.onPluginEvent(profileName, pluginName) }
            }
        }

        /**
         * 流量数据更新回调
         * 当流量统计数据更新时触发
         * @param stats 流量数据对象
         */
        override fun trafficUpdated(stats: TrafficData) {
            callback?.let {
                runMain { it.onTraffic(stats) }
            }
        }

        /**
         * 网络速度更新回调
         * 当网络速度数据更新时触发
         * @param stats 速度显示数据对象
         */
        override fun speedUpdated(stats: SpeedDisplayData) {
            callback?.let {
                runMain { it.onSpeed(stats) }
            }
        }
    }

    /**
     * 绑定服务
     * 初始化服务连接并注册回调
     * @param context 应用上下文
     * @param callback 服务状态回调函数
     */
    fun bindService(context: Context, callback: BindCallback) {
        // A second call while bound is ignored; check then requires that no callback is left from
        // an earlier binding.
        if (bound) return
        bound = true
        check(this.callback == null)
        this.callback = callback
        val serviceIntent = Intent(context, resolveServiceClass())
            .setAction(ServiceCore.ACTION)
        // BIND_AUTO_CREATE starts the service if needed, and the result arrives later in
        // onServiceConnected.
        context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE)
    }

    /**
     * 服务断开回调
     * 当远程服务进程异常退出时触发
     */
    override fun binderDied() {
        // The stale interface is dropped and registered is cleared, because the registration ended
        // with the remote process; binder stays set, and unbindService unlinks it later.
        service = null
        registered = false
        callback?.let {
            runMain { it.onServiceDied() }
        }
    }

    /**
     * 解除服务绑定
     * 清理所有绑定操作，释放服务连接资源
     * @param context 应用上下文
     */
    fun unbindService(context: Context) {
        // Unregisters first, while service is still set, then unbinds; an IllegalArgumentException
        // from unbinding is ignored.
        unregisterAidlCallback()
        if (bound) {
            try {
                context.unbindService(this)
            } catch (_: IllegalArgumentException) {
            }
        }
        bound = false
        // Android's unlinkToDeath throws NoSuchElementException when no link exists, and that
        // exception is ignored here.
        if (linkToDeath) try {
            binder?.unlinkToDeath(this, 0)
        } catch (_: NoSuchElementException) {
        }
        binder = null
        service = null
        callback = null
    }

    /**
     * 注销AIDL回调
     * 移除服务端的状态监听器引用
     */
    fun unregisterAidlCallback() {
        // A RemoteException is ignored, and registered is cleared either way.
        service?.let { if (registered) {
            try {
                it.unregisterCallback(aidlCallback)
            } catch (_: RemoteException) {
            }
        } }
        registered = false
    }

    /**
     * 设置更新间隔
     * @param interval 数据更新间隔
     */
    fun setIntervalMs(interval: Int) {
        intervalMs = interval
        try {
            // Registers again with the new interval on the live service; with no service
            // connected, the value is only stored for the next connection.
            service?.registerCallback(aidlCallback, intervalMs)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * 服务连接成功回调
     * 当绑定成功后触发，获取服务接口并注册状态监听器
     * @param name 组件名称
     * @param service 服务端 Binder 对象
     */
    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        binder = service
        // The interface is stored before registering, so it stays set even when linking or
        // registration throws.
        val iService = IService.asInterface(service).also { this.service = it }
        try {
            if (linkToDeath) service.linkToDeath(this, 0)
            // check throws IllegalStateException, which the RemoteException catch does not handle.
            check(!registered)
            iService.registerCallback(aidlCallback, intervalMs)
            registered = true
        } catch (exception: RemoteException) {
            exception.printStackTrace()
        }
        // Runs even when linking or registration threw a RemoteException; the !! relies on
        // bindService having set callback.
        callback!!.onServiceReady(iService)
    }

    /**
     * 服务断开连接回调
     * 当服务意外断开时触发，清理资源并通知上层
     * @param name 组件名称
     */
    override fun onServiceDisconnected(name: ComponentName) {
        // Unlike binderDied, this also unregisters, clears binder and notifies the callback
        // directly instead of through runMain; bound stays true, so unbindService still unbinds.
        unregisterAidlCallback()
        callback?.onDisconnected()
        service = null
        binder = null
    }
}
