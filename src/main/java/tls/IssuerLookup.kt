package tls

import java.security.cert.X509Certificate

/** Finds the trusted CA certificate that issued a certificate. */
interface IssuerLookup {
    /** The issuer of [cert] whose public key verifies its signature, or null when none is known. */
    fun findIssuer(cert: X509Certificate): X509Certificate?
}
