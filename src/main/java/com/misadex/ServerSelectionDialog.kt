/*
 * Shows the proxy servers of the selected group in a bottom sheet, tests their latency and lets
 * the user pick one. After the view is created, it refreshes the ad config and loads the group's
 * servers from the database into a shared list that the adapter reads. Worker coroutines then take
 * servers from a queue, write the results onto the entities, save them and refresh each row on the
 * main thread. A tap activates a free or unlocked server at once; any other server first shows a
 * boost prompt. Activation saves the choice, calls the listener and dismisses the sheet, or waits
 * until onResume if the state is already saved.
 */
package com.misadex

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dushikeji.zhongnongsj.yann.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.R as MaterialR
import com.misadex.BoostAdController.BoostState
import com.misadex.ProbeErrors.TestFailedException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.evraren.atom.ads.AdManager
import net.evraren.atom.ads.BannerAdView
import net.evraren.atom.database.ProfileManager
import net.evraren.atom.database.ProxyEntity
import net.evraren.atom.database.ProxySettings
import net.evraren.atom.database.SagerDatabase
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

class ServerSelectionDialog : BottomSheetDialogFragment() {

    /**
     * Called once a selection has been stored, just before the sheet is dismissed.
     */
    fun interface ServerSelectedListener {
        fun onServerSelected()
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: ServerAdapter
    private var bannerAdView: BannerAdView? = null
    private var progressBar: ProgressBar? = null
    /**
     * The adapter is given this same list instance, so clearing and refilling it here is what the
     * adapter then shows.
     */
    private val servers = mutableListOf<ProxyEntity>()
    private var listener: ServerSelectedListener? = null
    /**
     * Cancelled when a new test run starts and in onDestroyView, so at most one run is tied to
     * this fragment.
     */
    private var latencyTestJob: Job? = null
    /**
     * Reset to zero at the start of each run and incremented by a worker after each server it
     * finishes.
     */
    private var testedCount = AtomicInteger(0)
    private var remainingTests = 0
    /**
     * Set when dismissal had to wait because the state was already saved; onResume checks it.
     */
    private var pendingDismiss = false

    override fun onCreateDialog(savedInstanceState: Bundle?): android.app.Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Sizing runs in the show listener, so it acts on the sheet view of the dialog once it is
        // shown.
        dialog.setOnShowListener { configureBottomSheet(it) }
        return dialog
    }

    companion object {
    /** Sizes the sheet to 75% of the screen height, expanded and fixed (the other version's sheet too). */
    fun configureBottomSheet(dialogInterface: DialogInterface) {
        // Throws if the interface is not a BottomSheetDialog, and returns without changes if the
        // sheet view is not found. Example: a 2400 px tall display gives 1800 px, used as both the
        // peek height and the view's layout height. Dragging is turned off and the collapsed state
        // is skipped, so the sheet stays expanded at that size.
        val bottomSheetDialog = dialogInterface as BottomSheetDialog
        val resources = bottomSheetDialog.context.resources
        val bottomSheet =
            bottomSheetDialog.findViewById<FrameLayout>(MaterialR.id.design_bottom_sheet)
                ?: return
        val behavior = BottomSheetBehavior.from(bottomSheet)
        val displayHeight = resources.displayMetrics.heightPixels
        val targetHeight = (displayHeight * 0.75).toInt()

        behavior.peekHeight = targetHeight
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        behavior.isHideable = true
        behavior.skipCollapsed = true
        behavior.isDraggable = false
        behavior.isFitToContents = false

        val layoutParams = bottomSheet.layoutParams
        layoutParams.height = targetHeight
        bottomSheet.layoutParams = layoutParams
    }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.layout_server_selection, container, false)
        view.findViewById<TextView>(R.id.title)
            .setText(getString(R.string.server_selection))

        recyclerView = view.findViewById(R.id.recycler_view)
        progressBar = view.findViewById(R.id.refresh_progress)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        // Row taps go through handleServerSelection, which decides between activating the server
        // and showing the boost prompt.
        adapter = ServerAdapter(servers) { server ->
            handleServerSelection(server)
        }
        recyclerView.adapter = adapter

        bannerAdView = view.findViewById(R.id.banner_ad_view)
        // The banner is only set up and loaded when a banner ad id is configured; with an empty id
        // it stays unloaded.
        AdConfigSync.config.bannerNodeListAdId
            .takeIf { it.isNotEmpty() }
            ?.let { adId ->
                bannerAdView?.apply {
                    setAdUnit(adId, AdManager.AdPosition.BANNER_NODE_LIST)
                    loadAd()
                }
            }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the latency workers so they no longer post row updates to an adapter whose view is
        // gone.
        latencyTestJob?.cancel()
        bannerAdView?.destroyBanner()
    }

    override fun onPause() {
        super.onPause()
        bannerAdView?.onResume()
    }

    override fun onResume() {
        super.onResume()
        bannerAdView?.retryIfFailed()
        // Completes a dismissal that was deferred while the state was saved.
        if (pendingDismiss) {
            dismissAfterSelection()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loading starts here because it uses viewLifecycleOwner, which is only available once the
        // view exists.
        loadServerList()
    }

    private fun activateServer(server: ProxyEntity) {
        // Runs in GlobalScope, not in a lifecycle scope, so it keeps going after the view is
        // destroyed. The settings are written on IO, then dismissal happens on the main thread.
        GlobalScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                ProxySettings.selectedServerId = server.id
                ProxySettings.selectedCountry = server.country
            }
            dismissAfterSelection()
        }
    }

    private fun dismissAfterSelection() {
        // Dismissing after the state is saved is not allowed; retry in onResume.
        if (isStateSaved) {
            pendingDismiss = true
            return
        }

        // Cleared before the listener runs, so onResume does not repeat the dismissal. The
        // listener is called even if the fragment is no longer added; only dismiss() needs
        // isAdded.
        pendingDismiss = false
        listener?.onServerSelected()
        if (isAdded) {
            dismiss()
        }
    }

    fun setOnServerSelectedListener(listener: ServerSelectedListener) {
        this.listener = listener
    }

    private fun loadServerList() {
        viewLifecycleOwner.lifecycleScope.launch {
            // The spinner appears only when the config is older than 900,000 ms (15 minutes), the
            // same age that refresh is given.
            if (AdConfigSync.isExpired(900_000L)) {
                progressBar?.visibility = View.VISIBLE
            }
            AdConfigSync.refresh(maxAgeMillis = 900_000L)

            // Checked after each suspension, because the fragment may have been detached while it
            // waited.
            if (isAdded.not()) return@launch

            progressBar?.visibility = View.GONE
            val servers = withContext(Dispatchers.IO) {
                SagerDatabase.proxyDao.getByGroup(ProxySettings.selectedGroupId)
            }

            if (isAdded.not()) return@launch

            // The local servers variable shadows the field, so the field is named explicitly.
            this@ServerSelectionDialog.servers.clear()
            this@ServerSelectionDialog.servers.addAll(servers)
            adapter.notifyDataSetChanged()

            runLatencyTests()
        }
    }

    private fun showBoostPrompt(server: ProxyEntity) {
        val ctx = context ?: return
        val boostState = BoostAdController.getBoostState()
        // In any state other than NotNeeded, only an information alert is shown and the server is
        // not activated. listOfNotNull drops a null state description, so the message may be just
        // the "boost required" text.
        if (boostState !is BoostState.NotNeeded) {
            val stateMsg = BoostAdController.describeState(ctx, boostState)
            val alertMessage = listOfNotNull(
                getString(R.string.boost_required),
                stateMsg,
            ).joinToString("\n\n")
            AlertDialog.Builder(ctx)
                .setTitle(R.string.boost_title)
                .setMessage(alertMessage)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show()
            return
        }

        val message = getString(
            R.string.boost_required_watch_ad,
            AdConfigSync.config.boostPackDurationMinute
        )
        // The message includes the boost duration in minutes from the ad config. The server is
        // activated only from the positive callback.
        BoostAdController.showConfirmDialog(
            fragment = this,
            infoText = message,
            positiveResId = R.string.boost_watch_ad_now,
        ) {
            activateServer(server)
        }
    }

    private fun handleServerSelection(server: ProxyEntity) {
        // A premium level of zero or less, or a global unlock, skips the boost prompt.
        if (ProxyAccess.isUnlocked || server.premiumLevel <= 0) {
            activateServer(server)
            return
        }

        showBoostPrompt(server)
    }

    private fun runLatencyTests() {
        // Any earlier run is cancelled before a new run starts over the current list.
        latencyTestJob?.cancel()
        latencyTestJob = runIO {
            val tester = UrlTester()
            // The queue copies the list as it is now, and each server is tested once by whichever
            // worker polls it. If concurrency is 0, no workers start and nothing is tested.
            val queue = ConcurrentLinkedQueue<ProxyEntity>(servers)
            testedCount.set(0)
            remainingTests = servers.size
            val concurrency = ProxySettings.getTestConcurrency()

            // Workers share one queue so each server is tested exactly once.
            val workers = (0 until concurrency).map {
                launch(Dispatchers.IO) {
                    while (true) {
                        val server = queue.poll() ?: break
                        try {
                            val latency = LatencyProbe.measureLatency(server, tester)
                            // Status 1 stores the latency, 2 means the probe threw
                            // TestFailedException, and 3 means any other exception. updatePingText
                            // shows each case differently.
                            server.testStatus = 1
                            server.testLatency = latency
                        } catch (e: TestFailedException) {
                            server.testStatus = 2
                            server.testMessage = e.message
                        } catch (e: Exception) {
                            server.testStatus = 3
                            server.testMessage = e.message
                        }

                        try {
                            ProfileManager.updateProfile(server)
                        } catch (e: Exception) {
                            // A failed save does not stop the remaining tests.
                        }

                        testedCount.incrementAndGet()
                        // Row updates must happen on the main thread; the row is found by looking
                        // the entity up in the list.
                        withContext(Dispatchers.Main) {
                            adapter.notifyItemChanged(servers.indexOf(server))
                        }
                    }
                }
            }
            // Joining keeps the run's job active until every worker has emptied the queue.
            workers.forEach { it.join() }
        }
    }

    /**
     * Reads the list passed to it by reference. Selection, lock and ping state are read from
     * global settings each time a row is bound.
     */
    inner class ServerAdapter(
        private val servers: List<ProxyEntity>,
        private val onItemClick: (ProxyEntity) -> Unit
    ) : RecyclerView.Adapter<ServerAdapter.ServerViewHolder>() {

        inner class ServerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val flagIcon: ImageView = itemView.findViewById(R.id.flag_icon)
            val serverName: TextView = itemView.findViewById(R.id.server_name)
            val serverId: TextView = itemView.findViewById(R.id.server_id)
            val pingResult: TextView = itemView.findViewById(R.id.ping_result)
            val loadIndicator: ProgressBar = itemView.findViewById(R.id.load_indicator)
            val lockStatusIcon: ImageView = itemView.findViewById(R.id.lock_status_icon)

            init {
                itemView.setOnClickListener {
                    // bindingAdapterPosition can be NO_POSITION while the adapter is updating, and
                    // such taps are ignored.
                    val position = bindingAdapterPosition
                    if (position != RecyclerView.NO_POSITION) onItemClick(servers[position])
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServerViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_server, parent, false)
            return ServerViewHolder(view)
        }

        override fun onBindViewHolder(holder: ServerViewHolder, position: Int) {
            val server = servers[position]
            holder.flagIcon.setImageResource(FlagResolver.resolve(server.country))
            holder.serverName.text = server.name
            holder.serverId.text = "${server.serverCode}.${ProxyAccess.regionSuffix(server.serverId)}"
            updatePingText(holder.pingResult, server)
            updateLoadIndicator(holder.loadIndicator, server)
            updateLockIcon(holder.lockStatusIcon, server)

            // The highlight compares against the stored selected id when the row is bound.
            val isSelected = server.id == ProxySettings.selectedServerId
            holder.itemView.isSelected = isSelected
            if (isSelected) {
                holder.itemView.setBackgroundResource(R.color.selected_background)
            } else {
                holder.itemView.setBackgroundResource(android.R.color.transparent)
            }
        }

        /**
         * A negative load shows an empty bar. Otherwise the progress is load + 1: load 0 gives
         * progress 1 in the low colour, and load 3 or more uses the very-high colour. Any
         * exception while doing this resets the bar to 0.
         */
        private fun updateLoadIndicator(loadIndicator: ProgressBar, server: ProxyEntity) {
            try {
                val currentLoad = server.load
                if (currentLoad < 0) {
                    loadIndicator.progress = 0
                    return
                }

                val progress = currentLoad + 1
                loadIndicator.progress = progress

                val colorRes = when (currentLoad) {
                    0 -> R.color.load_indicator_low
                    1 -> R.color.load_indicator_medium
                    2 -> R.color.load_indicator_high
                    else -> R.color.load_indicator_very_high
                }
                loadIndicator.progressTintList =
                    ColorStateList.valueOf(
                        ContextCompat.getColor(
                            loadIndicator.context,
                            colorRes
                        )
                    )
            } catch (e: Exception) {
                loadIndicator.progress = 0
            }
        }

        private fun updateLockIcon(lockStatusIcon: ImageView, server: ProxyEntity) {
            // The lock icon is shown only on premium servers; it shows as unlocked when access is
            // globally unlocked.
            if (server.premiumLevel > 0) {
                lockStatusIcon.visibility = View.VISIBLE
                if (ProxyAccess.isUnlocked) {
                    lockStatusIcon.setImageResource(R.drawable.ic_unlock)
                } else {
                    lockStatusIcon.setImageResource(R.drawable.ic_lock)
                }
            } else {
                lockStatusIcon.visibility = View.GONE
            }
        }

        override fun getItemCount() = servers.size

        private fun updatePingText(pingText: TextView, server: ProxyEntity) {
            when (server.testStatus) {
                0 -> {
                    // The literal fallbacks are used when the fragment has no context, for example
                    // after it is detached.
                    val testingText = context?.getString(R.string.connection_test_testing) ?: "Testing..."
                    pingText.text = testingText
                }
                1 -> pingText.text = "${server.testLatency}ms"
                2 -> pingText.text = server.testMessage
                else -> {
                    // Shows the normalized message only if normalizing changed it; otherwise it
                    // shows the "unavailable" text. So a message that NameNormalizer returns
                    // unchanged, or an empty one, is shown as "Unavailable".
                    val err = server.testMessage.orEmpty()
                    pingText.text = NameNormalizer.normalize(err).takeIf { it != err }
                        ?: context?.getString(R.string.unavailable)
                        ?: "Unavailable"
                }
            }
        }
    }
}
