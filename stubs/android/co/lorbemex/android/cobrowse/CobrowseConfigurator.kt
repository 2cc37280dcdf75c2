// Stand-in for the co-browse module's registration (see StandInCobrowse): found by ServiceLoader, as the SDK
// finds its modules, it registers the stand-in as the Cobrowse entry point. The configuration map (licence key,
// custom URL) is not read.
package co.lorbemex.android.cobrowse

import co.lorbemex.android.modulemanager.Configurable
import co.lorbemex.android.modulemanager.EntryPointFactory
import co.lorbemex.android.modulemanager.entrypoints.cobrowse.Cobrowse

class CobrowseConfigurator : Configurable {

    override fun configure(configurationsMap: Map<String, Any?>) {
        EntryPointFactory.registerEntryPoint(Cobrowse::class.java, StandInCobrowse)
    }
}
