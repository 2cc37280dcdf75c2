@file:JvmName("UseCaseHandlerKtxKt")

package co.lorbemex.android.clean.domain

/**
 * Runs [useCase] with [requestValue] and passes its response to [onSuccess], failures to [onError].
 */
public fun <Request : UseCase.RequestValues, Response : UseCase.ResponseValue> UseCaseHandler.execute(
    useCase: UseCase<Request, Response>,
    requestValue: Request,
    onSuccess: (Response) -> Unit,
    onError: () -> Unit = { ignoreExecuteError() }
) {
    // Failures go to [onError], a no-op unless the caller passes one.
    this.execute(useCase, requestValue, object : UseCase.UseCaseCallback<Response> {
        override fun onSuccess(response: Response) {
            onSuccess.invoke(response)
        }

        override fun onError() {
            onError.invoke()
        }
    })
}

public fun ignoreExecuteError() {
    // no op
}

/**
 * Runs [useCase] immediately with [requestValue] and passes its response to [onSuccess], failures to [onError].
 */
public fun <Request : UseCase.RequestValues, Response : UseCase.ResponseValue> UseCaseHandler.executeImmediate(
    useCase: UseCase<Request, Response>,
    requestValue: Request,
    onSuccess: (Response) -> Unit,
    onError: () -> Unit = { ignoreExecuteImmediateError() }
) {
    // This matches execute but goes through the handler's executeImmediate path. Errors are
    // handled the same way.
    this.executeImmediate(useCase, requestValue, object : UseCase.UseCaseCallback<Response> {
        override fun onSuccess(response: Response) {
            onSuccess.invoke(response)
        }

        override fun onError() {
            onError.invoke()
        }
    })
}

public fun ignoreExecuteImmediateError() {
    // no op
}
