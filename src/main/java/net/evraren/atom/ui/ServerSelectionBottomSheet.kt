/*
 * Shows a bottom sheet that fetches a server list in the background and stores the decoded config.
 * It inserts the parsed profiles into the selected group and lists them, each row showing a flag,
 * a name, a derived short ID, the test result, the load level, the lock state and whether it is
 * selected. onCreateView builds the list and the banner, then starts loadServers. That coroutine
 * refills the servers list on the main thread and notifies the adapter, which reads the same list
 * instance. The lifecycle callbacks reach the banner only after checking that onCreateView has
 * assigned it.
 */
package net.evraren.atom.ui

import android.app.Dialog
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dushikeji.zhongnongsj.yann.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.security.MessageDigest
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.evraren.atom.SagerNet
import net.evraren.atom.ads.BannerAdView
import net.evraren.atom.utils.NativeHelper
import org.json.JSONObject
import unnamed.AppContextHolder
import unnamed.BannerNodeType
import unnamed.CancellableJob
import unnamed.ConfigParser
import unnamed.CoroutineLauncher
import unnamed.ImageMap
import unnamed.ItemClickHandler
import unnamed.LinkParser
import unnamed.OnShowListenerFactory
import unnamed.PingerRunner
import unnamed.ProxyChecker
import unnamed.ScopeHolder
import unnamed.ServerListFetcher
import unnamed.ServerProfile
import unnamed.Settings
import unnamed.StringUtils
import unnamed.ViewHolderClickListener
import unnamed.*

class ServerSelectionBottomSheet : BottomSheetDialogFragment() {

    lateinit var serverList: RecyclerView
    lateinit var progressBar: ProgressBar

    lateinit var adapter: ServerAdapter
    lateinit var bannerAdView: BannerAdView

    // The adapter is handed this exact list, so loadServers changes rows by mutating it in place
    // rather than replacing it.
    val servers = ArrayList<ServerProfile>()
    val counter = AtomicInteger(0)
    var scopeHolder: ScopeHolder? = null
    var pendingJob: CancellableJob? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast holds because BottomSheetDialogFragment builds a BottomSheetDialog; the show
        // listener is attached before the dialog is returned so it is in place for the first show.
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog.setOnShowListener(OnShowListenerFactory(this))
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.layout_server_selection, container, false)

        // Set title
        view.findViewById<TextView>(R.id.title).text = getString(R.string.server_selection)

        // Initialize views
        serverList = view.findViewById(R.id.recycler_view)
        progressBar = view.findViewById(R.id.refresh_progress)

        // Setup RecyclerView
        serverList.layoutManager = LinearLayoutManager(requireContext())
        // The adapter must exist before loadServers can finish, since the background job calls
        // notifyDataSetChanged on it.
        adapter = ServerAdapter(servers, ItemClickHandler(this, 3))
        serverList.adapter = adapter

        // Setup banner ad view
        bannerAdView = view.findViewById(R.id.banner_ad_view)
        val bannerTag = Settings.adConfig().nodeListBannerId
        // A blank ad unit id skips setup, so the banner is never given a unit or loaded.
        if (bannerTag.isNotEmpty()) {
            bannerAdView.setAdUnit(bannerTag, BannerNodeType.BANNER_NODE_LIST)
            bannerAdView.loadAd()
        }

        // Load servers; kept so onDestroyView cancels it. A failed fetch leaves the list empty,
        // and is not let through to crash the app from the background scope.
        pendingJob = CoroutineLauncher.runInBackground { runCatching { loadServers() } }

        return view
    }

    // Runs from the background launcher. If the fetch yields no proxies it returns early, which
    // leaves the spinner visible and the list unchanged.
    suspend fun loadServers() {
        val encoded = ServerListFetcher.fetch()
        // The decoded text is used both to parse the config and to parse the proxy list.
        val result = NativeHelper.foo3(encoded, 1)

        // The config is optional. When the link parser finds none, the stored value under "c"
        // keeps whatever it held before.
        val config = LinkParser.parse(result)
        if (config != null) {
            Settings.configStore.putString("c", NativeHelper.foo2(config.toString(), 2))
        }

        // Newlines are stripped from the decoded text before the proxies are parsed. A null or
        // empty result stops here, before anything is inserted or timestamped.
        val newEntities = ConfigParser.parseProxies(StringUtils.strip(result, "\n"), "")
        if (newEntities.isNullOrEmpty()) {
            return
        }

        withContext(Dispatchers.IO) {
        }

        // Add the parsed servers to the group
        val groupId = Settings.selectedGroup
        // Each profile is inserted into the group that was selected when loading started, so a
        // change of selection mid-loop does not split the batch.
        for (bean in newEntities) {
            PingerRunner.insert(groupId, bean)
        }
        Settings.selectedGroup = groupId

        // Update last fetch time
        Settings.lastFetchTime = System.currentTimeMillis()

        // The list is filled on the main thread, and the spinner hidden.
        withContext(Dispatchers.Main) {
            // Clear then addAll keeps the shared list identity the adapter holds. A full notify is
            // used because the whole content may differ.
            servers.clear()
            servers.addAll(newEntities)
            adapter.notifyDataSetChanged()
            progressBar.visibility = View.GONE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        pendingJob?.cancel(null)
        // bannerAdView is lateinit and assigned in onCreateView; reading it unassigned would
        // throw, so every lifecycle hook checks it first.
        if (::bannerAdView.isInitialized) {
            // Releases the banner; the view returns to its idle state.
            bannerAdView.destroyBanner()
        }
    }

    override fun onPause() {
        super.onPause()
        if (::bannerAdView.isInitialized) {
            bannerAdView.onResume()
        }
    }

    override fun onResume() {
        super.onResume()
        // The banner is reloaded on resume only when its load failed. Other states are left
        // alone.
        if (::bannerAdView.isInitialized) {
            bannerAdView.retryIfFailed()
        }
    }

    // Binds one row per profile from the shared list; every visual field is set in both branches
    // where it can vary, because row views are recycled.
    inner class ServerAdapter(
        val servers: ArrayList<ServerProfile>,
        val onItemClick: ItemClickHandler
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_server, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as ViewHolder
            val server = servers[position]

            // Flag icon
            val drawable = ImageMap.flags[server.countryCode()] ?: R.drawable.logo
            viewHolder.flagIcon.setImageResource(drawable)

            // Location / name
            viewHolder.serverName.text = server.displayName()

            // Server ID generation: three letters from the IPv4 address (or an MD5 of the address),
            // followed by the last octet for IPv4 addresses
            val address = server.requireBean().serverAddress
            var ipPart: String? = null
            // Four dot-separated groups of 1 to 3 digits, matched on the trimmed address;
            // hostnames and IPv6 fall through to the digest path.
            val ipMatch = Regex("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$").matchEntire(address.trim())
            if (ipMatch != null) {
                try {
                    val first = ipMatch.groupValues[1].toInt()
                    val second = ipMatch.groupValues[2].toInt()
                    val third = ipMatch.groupValues[3].toInt()
                    val fourth = ipMatch.groupValues[4].toInt()
                    // The regex admits values such as 300, so range is checked separately; an
                    // out-of-range address drops to the MD5 path.
                    if (first in 0..255 && second in 0..255 && third in 0..255 && fourth in 0..255) {
                        val hash = ((first * 16777216 + second * 65536 + third * 256 + fourth) and 0x7fffffff) % 17576
                        ipPart = "${'a' + hash / 676}${'a' + hash / 26 % 26}${'a' + hash % 26}"
                    }
                } catch (e: NumberFormatException) {
                }
            }
            // Non-IPv4 addresses take the last three hex characters of the MD5 of the address
            // bytes, with "xxx" if digesting fails.
            var idSuffix = ipPart ?: try {
                MessageDigest.getInstance("MD5").digest(address.toByteArray())
                    .joinToString("") { "%02x".format(it) }
                    .takeLast(3)
            } catch (e: Exception) {
                "xxx"
            }
            val lastOctetMatch = Regex("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$").matchEntire(address.trim())
            if (lastOctetMatch != null) {
                idSuffix += lastOctetMatch.groupValues[4]
            }

            // The type code becomes a prefix. SOCKS gives 54, 54a or 55 by protocol, HTTP and
            // VMess add a 1 for TLS or VLESS, and any unlisted type shows as "u" plus its number,
            // e.g. "u42".
            val typePrefix = when (server.type) {
                0 -> "5" + when (server.socksBean.protocol) {
                    0 -> "4"
                    1 -> "4a"
                    else -> "5"
                }

                1 -> if (ProxyChecker.isTls(server.httpBean)) "61" else "60"
                2 -> "2"
                4 -> if (server.vmessBean.isVless()) "71" else "70"
                6 -> "3"
                7 -> "4"
                8 -> ServerProfile.lazyTypeLabel.value as String
                9 -> "9"
                15 -> "1"
                17 -> "10"
                18 -> "11"
                19 -> "13"
                20 -> "12"
                21 -> "8"
                998 -> if (server.configBean.type == 0) "sing-box config" else "sing-box outbound"
                // When no plugin matches the id, the generic plugin label from resources is shown.
                999 -> LinkParser.findPlugin(server.nekoBean.pluginId)?.name
                    ?: SagerNet.application.resources.getString(R.string.neko_plugin)

                else -> "u" + server.type
            }
            viewHolder.serverId.text = "$typePrefix.$idSuffix"

            // Ping / test status
            when (server.testStatus) {
                // Falls back to fixed English text when the fragment is detached and context is
                // null.
                0 -> viewHolder.pingResult.text = context?.getString(R.string.connection_test_testing) ?: "Testing..."

                1 -> viewHolder.pingResult.text = "${server.ping}ms"

                2 -> viewHolder.pingResult.text = server.error

                else -> {
                    // Unknown statuses map the error text. For example "i/o timeout" gives the
                    // timeout string, and "connection refused" gives the refused string. Any other
                    // text is replaced by the unavailable string, so the raw error is never shown
                    // here.
                    val raw = server.error ?: ""
                    viewHolder.pingResult.text = when {
                        raw.lowercase().let { it.contains("timeout") || it.contains("deadline") } ->
                            AppContextHolder.get().getString(R.string.connection_test_timeout)

                        raw.lowercase().let {
                            it.contains("refused") || it.contains("closed pipe")
                        } -> AppContextHolder.get().getString(R.string.connection_test_refused)

                        else -> raw
                    }.let { if (it == raw) context?.getString(R.string.unavailable) else it } ?: "Unavailable"
                }
            }

            // Load indicator
            val loadIndicator = viewHolder.loadIndicator
            try {
                val bean = server.requireBean()
                var loadLevel = -1
                try {
                    // The load level comes from the "l" key of the bean's metadata JSON; a missing
                    // key, a non-number or a non-object leaves it at -1.
                    loadLevel = (bean.metadata().json as JSONObject).optString("l", "-1").toInt()
                } catch (e: Exception) {
                }
                if (loadLevel < 0) {
                    loadIndicator.progress = 0
                } else {
                    // The bar is offset by one so level 0 still shows one step; levels 3 and above
                    // all share the very-high colour.
                    loadIndicator.progress = loadLevel + 1
                    val colorRes = when (loadLevel) {
                        0 -> R.color.load_indicator_low
                        1 -> R.color.load_indicator_medium
                        2 -> R.color.load_indicator_high
                        else -> R.color.load_indicator_very_high
                    }
                    loadIndicator.progressTintList =
                        ColorStateList.valueOf(ContextCompat.getColor(loadIndicator.context, colorRes))
                }
            } catch (e: Exception) {
                loadIndicator.progress = 0
            }

            // Lock status
            val accessLevel = server.requireBean().accessLevel()
            // Only beans with a positive access level show an icon, and it reflects the current
            // unlock state at bind time.
            if (accessLevel > 0) {
                viewHolder.lockStatusIcon.visibility = View.VISIBLE
                viewHolder.lockStatusIcon.setImageResource(
                    if (LinkParser.isUnlocked()) R.drawable.ic_unlock else R.drawable.ic_lock
                )
            } else {
                viewHolder.lockStatusIcon.visibility = View.GONE
            }

            // Selection state
            val isSelected = server.id == Settings.selectedProxy
            viewHolder.itemView.isSelected = isSelected
            if (isSelected) {
                viewHolder.itemView.setBackgroundResource(R.color.selected_background)
            } else {
                // The transparent background is set explicitly so a recycled row that was once
                // selected loses its highlight.
                viewHolder.itemView.setBackgroundResource(android.R.color.transparent)
            }
        }

        override fun getItemCount(): Int = servers.size

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Child views are looked up once per holder and reused on every bind.
             */
            val flagIcon: ImageView = itemView.findViewById(R.id.flag_icon)
            val serverName: TextView = itemView.findViewById(R.id.server_name)
            val serverId: TextView = itemView.findViewById(R.id.server_id)
            val pingResult: TextView = itemView.findViewById(R.id.ping_result)
            val loadIndicator: ProgressBar = itemView.findViewById(R.id.load_indicator)
            val lockStatusIcon: ImageView = itemView.findViewById(R.id.lock_status_icon)

            init {
                // The listener gets the holder and the adapter, so a click can resolve the row's
                // current position and data.
                itemView.setOnClickListener(ViewHolderClickListener(1, this, this@ServerAdapter))
            }
        }
    }
}
