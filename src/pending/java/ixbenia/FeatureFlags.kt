/*
 * Keeps boolean feature switches read from the application's manifest meta-data; isEnabled reports
 * false for every feature until loadFeatures has run.
 */
package ixbenia

import android.content.Context
import android.content.pm.PackageManager

internal object FeatureFlags {
    private val featureStates = mutableMapOf<Feature, Boolean>()

    /**
     * Loads feature flags from the manifest
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun loadFeatures(context: Context) {
        val applicationInfo = context.packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA
        )

        // Without a meta-data bundle, states from earlier loads stay; absent keys read as false.
        applicationInfo.metaData?.let { metaData ->
            Feature.values().forEach { feature ->
                featureStates[feature] = metaData.getBoolean(feature.metaDataKey(), false)
            }
        }
    }

    fun isEnabled(feature: Feature): Boolean {
        // A feature with no loaded state maps to null, which is not equal to true.
        return featureStates[feature] == true
    }
}
