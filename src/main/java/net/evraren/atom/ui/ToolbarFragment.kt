package net.evraren.atom.ui

/** The other version's name for a screen with a toolbar. */
typealias ToolbarFragment = com.misadex.BaseFragment
