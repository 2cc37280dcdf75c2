package co.lorbemex.android.clean.domain

/**
 * Runs two use cases through [useCaseHandler] and calls back once both have answered. A use case
 * may answer more than once (for example from its cache and then from the server): every later
 * answer calls back again with the latest response of the other one, which is then flagged as
 * cached (held here from an earlier answer). If either use case fails, nothing is called.
 */
public class UseCaseHandler2(private val useCaseHandler: UseCaseHandler) {

    public fun <Q1 : UseCase.RequestValues, P1 : UseCase.ResponseValue,
            Q2 : UseCase.RequestValues, P2 : UseCase.ResponseValue> execute(
        useCase1: UseCase<Q1, P1>,
        requestValues1: Q1,
        useCase2: UseCase<Q2, P2>,
        requestValues2: Q2,
        callback: (P1, Boolean, P2, Boolean) -> Unit
    ) {
        var response1: P1? = null
        var response2: P2? = null

        useCaseHandler.execute(useCase1, requestValues1, object : UseCase.UseCaseCallback<P1> {
            override fun onSuccess(response: P1) {
                response1 = response
                response2?.let { callback(response, false, it, true) }
            }

            override fun onError() {
            }
        })
        useCaseHandler.execute(useCase2, requestValues2, object : UseCase.UseCaseCallback<P2> {
            override fun onSuccess(response: P2) {
                response2 = response
                response1?.let { callback(it, true, response, false) }
            }

            override fun onError() {
            }
        })
    }
}
