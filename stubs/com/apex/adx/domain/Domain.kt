// Stand-in for the ad SDK's result types (the real SDK can't be had here). A native ad renders as
// a plain labelled placeholder view.
package com.apex.adx.domain

import android.app.Activity
import android.content.Context
import android.view.View
import com.apex.adx.StandIn

class ApexAdxError(val code: Int, val msg: String)

class ApexAdxNativeData(private val context: Context, private val adUnitId: String) {

    interface NativeAdInteractionListener {
        fun onADExposed()
        fun onADClicked()
        fun onADError(error: ApexAdxError?)
        fun onADRenderSuccess(adView: View?, width: Float, height: Float)
    }

    interface DislikeInteractionCallback {
        fun onShow()
        fun onSelected(index: Int, reason: String?, enforce: Boolean)
        fun onCancel()
    }

    private var listener: NativeAdInteractionListener? = null

    /** The rendered view, once render() ran. */
    var expressAdView: View? = null
        private set

    fun setInteractionListener(listener: NativeAdInteractionListener) {
        this.listener = listener
    }

    fun setDislikeInteractionCallback(activity: Activity, callback: DislikeInteractionCallback) {}

    fun render() {
        val view = StandIn.placeholder(context, "Ad · $adUnitId")
        view.setOnClickListener { listener?.onADClicked() }
        expressAdView = view
        StandIn.post {
            listener?.onADRenderSuccess(view, -1f, -2f)
            listener?.onADExposed()
        }
    }

    fun destroy() {
        listener = null
        expressAdView = null
    }
}
