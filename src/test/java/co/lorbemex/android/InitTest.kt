/*
 * Checks Ujet.init in two ways: the settings that the host app's startup leaves in the
 * Configuration singleton, and the exception for an Application built by hand.
 */
package co.lorbemex.android

import android.app.Application
import co.lorbemex.android.common.UjetException
import co.lorbemex.android.internal.Configuration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The example host app's Application runs Ujet.init; the settings come from its manifest meta-data. */
@RunWith(RobolectricTestRunner::class)
class InitTest {
    @Test
    fun initReadsTheHostManifest() {
        // There is no init call here, because Robolectric creates the host's Application before
        // the test runs.
        val configuration = Configuration.getInstance()
        assertEquals("example-company-key", configuration.companyKey)
        assertEquals("Example Support", configuration.companyName)
        assertEquals("http://127.0.0.1:8089/api/v2/", configuration.endpointUrl)
    }

    @Test
    fun initRefusesAnApplicationThatCannotSign() {
        // A bare Application() is not the host's, and init must throw instead of returning.
        assertThrows(UjetException::class.java) { Ujet.init(Application()) }
    }
}
