/*
 * Lets a fragment take key down and key up events, mirroring Fragment's getView and isVisible.
 */
package com.drabeza.playkids.voxel.base

import android.view.KeyEvent
import android.view.View

interface FragmentKeyEventListener {
    fun onKeyDown(keyCode: Int, event: KeyEvent?)
    fun onKeyUp(keyCode: Int, event: KeyEvent?)

    fun getView(): View?
    fun isVisible(): Boolean
}
