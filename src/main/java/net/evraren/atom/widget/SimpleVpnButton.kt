/*
 * Shows the connection state on a rounded Material button with white text. Each state maps to a
 * string and a background tint, and every other state, Idle included, shows the connect label in
 * blue.
 */
package net.evraren.atom.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import com.dushikeji.zhongnongsj.yann.R
import com.google.android.material.button.MaterialButton
import com.misadex.ServiceState

/** The connect button: its word and colour show the connection state. */
class SimpleVpnButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    MaterialButton(context, attrs) {

    init {
        // 80dp converted to pixels, for example 240 at density 3.0.
        cornerRadius = (80 * resources.displayMetrics.density).toInt()
        setTextColor(Color.WHITE)
        // A new button starts with the Idle look.
        setConnectionState(ServiceState.Idle)
    }

    fun setConnectionState(state: ServiceState) {
        val (text, color) = when (state) {
            ServiceState.Connecting -> R.string.vpn_connecting to Color.rgb(0xEF, 0x6C, 0x00)
            ServiceState.Connected -> R.string.vpn_connected to Color.rgb(0x2E, 0x7D, 0x32)
            ServiceState.Stopping -> R.string.vpn_stopping to Color.rgb(0x6D, 0x4C, 0x41)
            else -> R.string.vpn_connect to Color.rgb(0x1E, 0x5A, 0xA8)
        }
        setText(text)
        backgroundTintList = ColorStateList.valueOf(color)
    }

    fun updateState(state: ServiceState) = setConnectionState(state)
}
