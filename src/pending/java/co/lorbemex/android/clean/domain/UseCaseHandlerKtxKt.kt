@file:JvmName("UseCaseHandlerKtxKt")

package co.lorbemex.android.clean.domain

/**
 * Runs [useCase] with [requestValue] and passes its response to [onSuccess]; errors are ignored.
 */
public fun <Request : UseCase.RequestValues, Response : UseCase.ResponseValue> UseCaseHandler.execute(
    useCase: UseCase<Request, Response>,
    requestValue: Request,
    onSuccess: (Response) -> Unit
) {
    // Failures go only to a no-op, so the caller gets no signal on error. Use the callback
    // overload when errors matter.
    this.execute(useCase, requestValue, object : UseCase.UseCaseCallback<Response> {
        override fun onSuccess(response: Response) {
            onSuccess.invoke(response)
        }

        override fun onError() {
            ignoreExecuteError()
        }
    })
}

public fun ignoreExecuteError() {
    // no op
}

/**
 * Runs [useCase] immediately with [requestValue] and passes its response to [onSuccess]; errors are ignored.
 */
public fun <Request : UseCase.RequestValues, Response : UseCase.ResponseValue> UseCaseHandler.executeImmediate(
    useCase: UseCase<Request, Response>,
    requestValue: Request,
    onSuccess: (Response) -> Unit
) {
    // This matches execute but goes through the handler's executeImmediate path. Errors are
    // dropped the same way.
    this.executeImmediate(useCase, requestValue, object : UseCase.UseCaseCallback<Response> {
        override fun onSuccess(response: Response) {
            onSuccess.invoke(response)
        }

        override fun onError() {
            ignoreExecuteImmediateError()
        }
    })
}

public fun ignoreExecuteImmediateError() {
    // no op
}
