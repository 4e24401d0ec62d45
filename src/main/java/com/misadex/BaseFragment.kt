package com.misadex

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.dushikeji.zhongnongsj.yann.R

/** A screen of MainActivity's drawer: its layout has a toolbar. */
open class BaseFragment(@LayoutRes layoutRes: Int) : Fragment(layoutRes) {

    /**
     * Set in onViewCreated; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var toolbar: Toolbar

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every layout passed to this class must contain R.id.toolbar.
        toolbar = view.findViewById(R.id.toolbar)
    }

    fun requireToolbar(): Toolbar = toolbar

    fun actionBar(): Toolbar = toolbar

    /** Keys MainActivity hands on; true when handled. */
    open fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = false
}
