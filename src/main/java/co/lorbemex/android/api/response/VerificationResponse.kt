package co.lorbemex.android.api.response

/**
 * Answer to a verification report (POST {commType}/{commId}/verification); callers only check
 * the status.
 */
class VerificationResponse
