package com.drabeza.playkids.voxel.interfaces

/**
 * `IPermissionCallback` defines a callback event when a permission has been requested using the system dialog.
 */
interface IPermissionCallback {

    /**
     * An event that will occur when the system dialog had been show and a decision has been taken.
     * @param granted If `true`, the permission had been granted, `false` otherwise.
     */
    fun onPermission(granted: Boolean)
}
