/*
 * Sets the theme from themeResId before super.onCreate, so the window is built with it. Snackbars
 * are created long on the content view, and subclasses may override either hook. snackbarRes
 * resolves a string resource first.
 */
package net.evraren.atom.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dushikeji.zhongnongsj.yann.R
import com.google.android.material.snackbar.Snackbar

/** An activity in the app's theme that shows snackbars. */
abstract class ThemedActivity : AppCompatActivity() {

    open fun themeResId(): Int = R.style.Theme_SagerNet

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(themeResId())
        super.onCreate(savedInstanceState)
    }

    open fun createSnackbar(text: CharSequence): Snackbar =
        Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG)

    fun snackbar(text: CharSequence): Snackbar = createSnackbar(text)

    fun snackbarRes(resId: Int): Snackbar = snackbar(getString(resId))
}
