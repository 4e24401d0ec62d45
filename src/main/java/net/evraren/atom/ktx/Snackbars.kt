package net.evraren.atom.ktx

import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import net.evraren.atom.ui.ThemedActivity

/** A snackbar on the fragment's activity. */
fun Fragment.snackbar(text: CharSequence): Snackbar = (requireActivity() as ThemedActivity).snackbar(text)
