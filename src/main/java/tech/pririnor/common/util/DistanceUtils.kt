/*
 * Computes the great-circle distance between two latitude/longitude points given in degrees, using
 * the haversine formula on a sphere of radius EARTH_RADIUS kilometres, and returns meters.
 */
package tech.pririnor.common.util

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object DistanceUtils {

    // Return in meters
    fun getPointDistance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val radLat1 = rad(lat1)
        val radLat2 = rad(lat2)

        val a = radLat1 - radLat2
        val b = rad(lng1) - rad(lng2)

        var s = 2 * asin(
            sqrt(
                sin(a / 2).pow(2)
                        + cos(radLat1) * cos(radLat2) * sin(b / 2).pow(2)
            )
        )
        s *= EARTH_RADIUS
        // Rounds kilometres to four decimals, i.e. 0.1 m: 1.23456 km becomes 1.2346, then about
        // 1234.6 m.
        s = Math.round(s * 10000).toDouble() / 10000

        return s * 1000
    }

    private fun rad(d: Double): Double {
        return d * Math.PI / 180.0
    }

    private val EARTH_RADIUS = 6378.137
}
