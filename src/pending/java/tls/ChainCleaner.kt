package tls

import platform.Platform
import java.security.cert.Certificate
import javax.net.ssl.X509TrustManager

/**
 * Cleans certificate chains. Instances are built by the [Platform] for a given
 * [trust manager][X509TrustManager].
 */
abstract class ChainCleaner {
    companion object {
        /**
         * Each call asks the current Platform to build a cleaner for this trust manager. Nothing
         * is cached here.
         */
        fun forTrustManager(trustManager: X509TrustManager): ChainCleaner {
            return Platform.get().buildChainCleaner(trustManager)
        }
    }

    /**
     * Cleans a chain.
     *
     * @param chain The chain to clean.
     * @param hostname The hostname of the remote host
     * @return The cleaned chain.
     */
    abstract fun cleanChain(chain: List<Certificate>, hostname: String): List<Certificate>
}
