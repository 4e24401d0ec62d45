/*
 * View holders written by hand: each looks up its views by id once, in its constructor, and keeps
 * them in fields. ActivityMainBinding inflates activity_main and builds a LayoutBootBinding over
 * the boot view inside it. DialogBootBinding inflates its own layout. A missing id makes
 * findViewById return null, which throws at construction when it is assigned to a non-null field.
 */
package com.misadex

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.drawerlayout.widget.DrawerLayout
import com.dushikeji.zhongnongsj.yann.R
import com.google.android.material.navigation.NavigationView

/** The views of activity_main that MainActivity uses. */
class ActivityMainBinding private constructor(val root: DrawerLayout) {
    val drawerLayout: DrawerLayout = root
    val coordinator: CoordinatorLayout = root.findViewById(R.id.coordinator)
    val navView: NavigationView = root.findViewById(R.id.nav_view)
    val navViewBlack: NavigationView = root.findViewById(R.id.nav_view_black)
    val boot = LayoutBootBinding(root.findViewById(R.id.boot))

    companion object {
        // Inflates with no parent, so no parent supplies the root's layout params; the cast throws
        // if the layout's root is not a DrawerLayout.
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as DrawerLayout)
    }
}

/** The boot panel (layout_boot): progress while loading, the reason and its buttons on failure. */
class LayoutBootBinding(val root: View) {
    val loadingGroup: View = root.findViewById(R.id.loading_group)
    val loadingText: TextView = root.findViewById(R.id.loading_text)
    val errorGroup: View = root.findViewById(R.id.error_group)
    val errorText: TextView = root.findViewById(R.id.error_text)
    val restartButton: Button = root.findViewById(R.id.restart_button)
    val retryButton: Button = root.findViewById(R.id.retry_button)
    val quitButton: Button = root.findViewById(R.id.quit_button)
}

/** The ActionRequired dialog's view (dialog_boot). */
class DialogBootBinding private constructor(val root: View) {
    val okButton: Button = root.findViewById(R.id.ok_button)

    companion object {
        fun inflate(inflater: LayoutInflater) = DialogBootBinding(inflater.inflate(R.layout.dialog_boot, null, false))
    }
}
