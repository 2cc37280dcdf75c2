package co.lorbemex.android.modulemanager.common

/**
 * A module that is present in the app, reported to the server by its name.
 */
interface UjetModule {
    val moduleName: String
}
