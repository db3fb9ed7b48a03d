package com.rallanex.modelavcisi

/**
 * Callback that opens the activity's list under the "downloads" key.
 */
internal class DownloadDoneOpenList(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.openList("downloads")
}
