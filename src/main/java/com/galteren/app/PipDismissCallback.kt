/*
 * Tears down a dismissed picture-in-picture container and restores the current thread page's
 * state. It first saves the container's last position, then removes the container from the group,
 * destroys it and clears it on the activity. After that, the top fragment is told that the video
 * closed.
 */
package com.galteren.app

import android.view.ViewGroup
import com.galteren.app.activity.ThreadPageFragment
import com.galteren.app.activity.ThreadPageFragment2
import com.galteren.pip_player.PipContainer

class PipDismissCallback(
    private val activity: MasterActivity,
    private val group: ViewGroup,
    private val videoUrl: String
) : PipContainer.PipContainerCallback {

    override fun onDismiss(container: PipContainer) {

        MasterActivity.setSavedPipPosition(activity, container.lastStayPos)
        group.removeView(container)
        container.destroy()
        MasterActivity.setPipContainer(activity, null)

        // Exceptions from handling the fragment are printed and recorded rather than rethrown, so
        // they do not propagate out of onDismiss.
        try {
            var currFrag = MasterActivity.getTopFragmentOf(activity)
            if (null != currFrag) {
                // The swipe-back gesture is re-enabled only for the two thread page fragment
                // types.
                if (currFrag is ThreadPageFragment || currFrag is ThreadPageFragment2) {
                    currFrag.getSwipeBackLayout().setEnableGesture(true)
                }
            }
            Utils.log("currFrag -> ${currFrag?.javaClass?.simpleName}")

            currFrag?.let { frag ->
                if (frag is ThreadPageFragment) {
                    frag.onVideoClose(videoUrl)
                } else if (frag is ThreadPageFragment2) {
                    var webFrag = frag.getCurrentPageFragment()
                    webFrag?.onVideoClose(videoUrl)
                    frag.pauseOtherPages()
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            AppController.crashlytics?.recordException(ex)
        }

    }
}
