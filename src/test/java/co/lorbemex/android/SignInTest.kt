/*
 * Checks sign-in against the stub server: a first call with no token signs the example user in, a
 * call after a server restart signs in again, and a refused sign-in reaches the host's error
 * listener with the JWT error code. fetchCompany turns the callback into a blocking call by
 * waiting on a flag.
 */
package co.lorbemex.android

import co.lorbemex.android.api.lib.ApiCallback
import co.lorbemex.android.api.lib.UjetError
import co.lorbemex.android.clean.entity.company.Company
import co.lorbemex.android.internal.Injection
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The host signs the payload, the SDK trades it for a token at auth/token and calls the API with it. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun fetchCompany(): Company? {
        var company: Company? = null
        // Set on success and on error, so the wait ends either way; on error the result stays
        // null.
        var done = false
        Injection.provideApiManager(app).getCompany(object : ApiCallback<Company> {
            override fun onSuccess(result: Company?) { company = result; done = true }
            override fun onError(error: UjetError?) { done = true }
        })
        StubServer.waitUntil("the company") { done }
        return company
    }

    @Test
    fun signsInAndSignsInAgainWhenTheTokenIsRefused() {
        val server = StubServer.restart()
        // Drops any saved token so the next call has to sign in.
        Injection.provideAuthenticator(app).invalidateAuthToken()
        assertEquals("Example Help Desk", fetchCompany()?.name)
        assertEquals("example-user", server.endUsers().single()["identifier"])

        // a new server knows no token: 401, sign in again, the call goes through
        val again = StubServer.restart()
        assertEquals("Example Help Desk", fetchCompany()?.name)
        // The new server recorded one sign-in, the one made after it refused the old token.
        assertEquals(1, again.endUsers().size)
    }

    @Test
    fun refusedSignInReachesTheErrorListener() {
        // Restarts the server with its signing key replaced, so the sign-in is refused.
        StubServer.restart("example-host-signing-key-for-tests-only" to "another-key")
        Injection.provideAuthenticator(app).invalidateAuthToken()
        val errors = mutableListOf<Int>()
        // Records each code and returns true.
        Ujet.setUjetErrorListener { code -> errors.add(code); true }
        // The callback overrides nothing, so the error is seen only through the listener.
        Injection.provideApiManager(app).getCompany(object : ApiCallback<Company> {})
        StubServer.waitUntil("an error") { errors.isNotEmpty() }
        assertEquals(UjetErrorCode.AUTHENTICATION_JWT_ERROR.errorCode, errors.first())
    }
}
