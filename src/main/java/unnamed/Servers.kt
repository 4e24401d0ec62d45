package unnamed

import android.content.Context
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.misadex.BoostAdController
import com.misadex.LatencyProbe
import com.misadex.ProxyAccess
import com.misadex.UrlTester
import com.misadex.runIO
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import net.evraren.atom.database.DataStore
import net.evraren.atom.database.ProfileManager
import net.evraren.atom.database.ProxyEntity
import net.evraren.atom.database.SagerDatabase
import net.evraren.atom.fmt.http.HttpBean
import net.evraren.atom.ui.ServerSelectionBottomSheet
import org.json.JSONObject

// The other version's server names, joined to ProxyEntity, LatencyProbe and ProfileManager.

fun ProxyEntity.countryCode(): String = country
val ProxyEntity.httpBean: HttpBean get() = loadBean()
val ProxyEntity.ping: Int get() = testLatency
val ProxyEntity.error: String? get() = testMessage

/** The server as the other version's list reads it: address, metadata ("l": load) and level. */
class ServerBean(private val entity: ProxyEntity) {
    class Metadata(val json: Any)

    val serverAddress: String get() = entity.serverAddress()
    /**
     * The load goes in as a string under "l".
     */
    fun metadata() = Metadata(JSONObject().put("l", entity.load.toString()))
    fun accessLevel(): Int = entity.premiumLevel
}

fun ProxyEntity.requireBean() = ServerBean(this)

// Beans of the other version's protocols: servers here are HTTP proxies (or chains), so these
// hold their defaults.
class SocksBean(val protocol: Int = 2)
class VmessBean {
    fun isVless() = false
}
class ConfigBean(val type: Int = 0)
class NekoBean(val pluginId: String = "")

val ProxyEntity.socksBean get() = SocksBean()
val ProxyEntity.vmessBean get() = VmessBean()
val ProxyEntity.configBean get() = ConfigBean()
val ProxyEntity.nekoBean get() = NekoBean()
val ProxyEntity.Companion.lazyTypeLabel: Lazy<Any> get() = lazy { "chain" }

object ProxyChecker {
    fun isTls(bean: HttpBean): Boolean = bean.isHttps
}

/** The selected group's servers. */
object ServerStore {
    fun clear(context: Context) {
        val dao = SagerDatabase.proxyDao
        // Only the selected group's server rows are deleted. Chain rows and other groups stay.
        dao.getByGroup(DataStore.selectedGroup).forEach { dao.delete(it.id) }
    }
}

/** Latency tests in rounds (sessions); each result is saved with the server. */
object PingerRunner {
    /**
     * Counts up from 0, so the first session is 1.
     */
    private val session = AtomicLong()
    /**
     * Holds each session's jobs until awaitResults takes them.
     */
    private val jobs = ConcurrentHashMap<Long, MutableList<Job>>()

    fun nextSession(): Long = session.incrementAndGet()

    fun insert(groupId: Long, server: ProxyEntity) {
        server.groupId = groupId
        SagerDatabase.proxyDao.insert(server)
    }

    fun ping(sessionId: Long, server: ProxyEntity) {
        // A ping started after awaitResults has taken its session goes into a fresh list. Only a
        // later awaitResults for that session waits for it.
        jobs.getOrPut(sessionId) { mutableListOf() } += runIO {
            try {
                // The server object is changed in place and then saved.
                server.testLatency = LatencyProbe.measureLatency(server, UrlTester())
                server.testStatus = 1
            } catch (e: Exception) {
                // A failure keeps the previous testLatency. The message is the exception's and may
                // be null.
                server.testStatus = 3
                server.testMessage = e.message
            }
            // An unsaved server (id 0) is inserted into the selected group. A saved one is updated
            // and the screens are told.
            if (server.id == 0L) insert(DataStore.selectedGroup, server) else ProfileManager.updateProfile(server)
        }
    }

    suspend fun awaitResults(sessionId: Long) {
        // Removes the session, so a repeated or unknown id returns at once.
        jobs.remove(sessionId)?.joinAll()
    }
}

/** A long-running proxy check a screen can pause (state 4) and resume. */
class ProxyMonitor {
    enum class LoadingState { PREPARING, CONFIG, SERVERS, FAILED, ERROR_NETWORK, ERROR_SERVER, ERROR_CLIENT }

    /**
     * resume sets 1 and release sets 0. LoadingState never changes this value.
     */
    var state = 0
        private set

    fun resume() {
        state = 1
    }

    fun release() {
        state = 0
    }
}

/** Selects a clicked server: free ones (or any while unlocked) at once, others after a boost. */
class ItemClickHandler(private val sheet: DialogFragment, private val action: Int) {
    fun onClick(server: ProxyEntity) {
        // The id and country are saved together so that they always describe the same server. The
        // sheet is dismissed only while it is still attached.
        val select = {
            DataStore.selectedServerId = server.id
            DataStore.selectedCountry = server.country
            if (sheet.isAdded) sheet.dismiss()
        }
        // A premium level of 0 or below is free.
        if (ProxyAccess.isUnlocked || server.premiumLevel <= 0) {
            select()
        } else {
            // select runs only from the dialog's confirm callback.
            BoostAdController.showConfirmDialog(sheet, BoostAdController.getBoostMessage(sheet.requireContext())) { select() }
        }
    }
}

/** A row's click: hands the row's server to the adapter's handler. */
class ViewHolderClickListener(
    private val action: Int,
    private val holder: RecyclerView.ViewHolder,
    private val adapter: ServerSelectionBottomSheet.ServerAdapter,
) : View.OnClickListener {
    override fun onClick(view: View) {
        // A row being removed or not yet laid out has NO_POSITION, and the click is ignored.
        val position = holder.bindingAdapterPosition
        if (position != RecyclerView.NO_POSITION) adapter.onItemClick.onClick(adapter.servers[position])
    }
}
