package com.rallanex.modelavcisi

/**
 * Callback that, when invoked, asks the activity to open download d.
 */
internal class SaveDataUrlOpenDownloaded(private val activity: MainActivity, private val d: Dl) : () -> Unit {
    override fun invoke() = activity.openDownloaded(d)
}
