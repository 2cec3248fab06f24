/*
 * Base class that gives plugins the application's current Unity activity, which may be null.
 */
package com.drabeza.playkids.voxel.plugins

import com.drabeza.playkids.voxel.UnityPlayerActivity
import com.drabeza.playkids.voxel.base.PlaykidsCraftyLandsApplication

abstract class UnityPlugin {

    /**
     * The JVM name keeps this getter from clashing with getActivity().
     */
    protected val activity: UnityPlayerActivity?
        @JvmName("currentActivity") get() = PlaykidsCraftyLandsApplication.unityActivity

    protected fun getActivity() = activity
}
