/*
 * Fills the About screen once its view exists: the toolbar title, then the app name and the
 * installed package's version.
 */
package com.misadex

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.dushikeji.zhongnongsj.yann.R

/** The app's name and version. */
class AboutFragment : BaseFragment(R.layout.layout_about) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must come after super.onViewCreated, which sets the toolbar that requireToolbar returns.
        requireToolbar().setTitle(R.string.about)
        val context = requireContext()
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        view.findViewById<TextView>(R.id.about_name).setText(R.string.app_name)
        view.findViewById<TextView>(R.id.about_version).text = getString(R.string.version, version)
    }
}
