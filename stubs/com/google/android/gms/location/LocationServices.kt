// Stand-in for the fused location provider of Google Play services, which needs Play services on
// the device: the last known location comes from Android's LocationManager.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    fun getFusedLocationProviderClient(activity: Activity) = FusedLocationProviderClient(activity)
}

class FusedLocationProviderClient internal constructor(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** The newest last known location of the enabled providers, or null; fails without the permission. */
    val lastLocation: Task<Location>
        @SuppressLint("MissingPermission")
        get() = try {
            // The task is already complete when returned, whereas Play services answers
            // asynchronously.
            Tasks.forResult<Location>(locationManager.getProviders(true)
                    .mapNotNull { locationManager.getLastKnownLocation(it) }
                    .maxByOrNull { it.time })
        } catch (e: SecurityException) {
            Tasks.forException(e)
        }
}
