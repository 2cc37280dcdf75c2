/*
 * Contract for reading and incrementing a count of app launches.
 */
package ixbenia

interface LaunchCounter {
    fun getLaunchCount(): Int
    fun incrementLaunchCount()
}
