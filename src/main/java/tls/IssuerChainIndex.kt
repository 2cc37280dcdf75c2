/*
 * Indexes CA certificates by subject name, filled once in init. findIssuer takes the candidates
 * whose subject equals the certificate's issuer name and returns the first whose public key
 * verifies its signature.
 */
package tls

import java.security.cert.X509Certificate
import javax.security.auth.x500.X500Principal

/**
 * A purely in-memory CA certificate index. This index cannot be mutated.
 */
class IssuerChainIndex(vararg caCerts: X509Certificate) : IssuerLookup {

    /**
     * There is a set per name, since several CA certificates can share one subject.
     */
    private val issuersByPrincipal: MutableMap<X500Principal, MutableSet<X509Certificate>> = mutableMapOf()

    init {
        caCerts.forEach { cert ->
            val subjectDn = cert.subjectX500Principal
            issuersByPrincipal.getOrPut(subjectDn) { mutableSetOf() }.add(cert)
        }
    }

    override fun findIssuer(cert: X509Certificate): X509Certificate? {
        val issuerDn = cert.issuerX500Principal
        val subjectCerts = issuersByPrincipal[issuerDn] ?: return null
        for (issuerCert in subjectCerts) {
            try {
                // verify throws when the key does not match; candidates are tried in the set's
                // insertion order.
                cert.verify(issuerCert.publicKey)
                return issuerCert
            } catch (ignored: Exception) {
                // We failed to verify, so this is not the matching cert.
            }
        }
        return null
    }

    override fun equals(other: Any?): Boolean = this === other || other is IssuerChainIndex && other.issuersByPrincipal == this.issuersByPrincipal

    override fun hashCode(): Int = this.issuersByPrincipal.hashCode()
}
