package net.evraren.atom.database

import com.misadex.parseHttpProxy
import net.evraren.atom.fmt.http.HttpBean

/**
 * One server row. testStatus: 0 testing, 1 latency in testLatency, 2 and 3 failure in testMessage.
 */
class ProxyEntity(
    var id: Long = 0L,
    var groupId: Long = 0L,
    var userOrder: Long = 0L,
    var type: Int = TYPE_HTTP,
    var name: String = "",
    var country: String = "",
    var premiumLevel: Int = 0,
    var serverCode: String = "",
    var serverId: Long = 0L,
    var load: Int = -1,
    var status: Int = 0,
    var link: String = "",
    var testStatus: Int = 0,
    var testLatency: Int = 0,
    var testMessage: String? = null,
) {
    /**
     * TYPE_CHAIN rows are the chain. getByGroup leaves them out.
     */
    companion object {
        const val TYPE_HTTP = 1
        const val TYPE_CHAIN = 8
    }

    fun proxyId(): Long = id
    fun userOrder(): Long = userOrder
    fun typeCode(): Int = type
    fun displayName(): String = name
    /**
     * The link is parsed again on every call. A link parseHttpProxy refuses, such as one with a
     * path, throws here.
     */
    fun serverAddress(): String = loadBean().serverAddress
    fun loadBean(): HttpBean = parseHttpProxy(link)

    /** The server's config as the remote list gave it; status 0 is usable. */
    fun config(): ProxyEntity = this
    fun status(): Int = status
}
