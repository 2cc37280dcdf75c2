package co.lorbemex.android.api.response

/**
 * Answer to a rating (PUT {commType}/{commId}/rating); callers only check the status.
 */
class RatingResponse
