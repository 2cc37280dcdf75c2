package co.lorbemex.android.clean.domain;

/**
 * A {@link UseCase.UseCaseCallback} that ignores the result; override what is needed.
 */
public class EmptyUseCaseCallback<R> implements UseCase.UseCaseCallback<R> {
    @Override
    public void onSuccess(R response) {
    }

    @Override
    public void onError() {
    }
}
