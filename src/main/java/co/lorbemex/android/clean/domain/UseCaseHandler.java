package co.lorbemex.android.clean.domain;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Runs {@link UseCase}s on a worker thread and delivers their results on the main thread.
 */
public class UseCaseHandler {

    private static UseCaseHandler instance;

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized UseCaseHandler getInstance() {
        if (instance == null) {
            instance = new UseCaseHandler();
        }
        return instance;
    }

    /**
     * Runs the use case on a worker thread; the callback is called on the main thread.
     */
    public <T extends UseCase.RequestValues, R extends UseCase.ResponseValue> void execute(
            final UseCase<T, R> useCase, T values, UseCase.UseCaseCallback<R> callback) {
        useCase.setRequestValues(values);
        useCase.setUseCaseCallback(new UiCallbackWrapper<>(callback, this));
        executor.execute(useCase::run);
    }

    /**
     * Runs the use case on a worker thread when nobody waits for its result.
     */
    public <T extends UseCase.RequestValues, R extends UseCase.ResponseValue> void execute(
            final UseCase<T, R> useCase, T values) {
        execute(useCase, values, new EmptyUseCaseCallback<R>());
    }

    /**
     * Runs the use case on a worker thread and passes its response to {@code onSuccess} on the
     * main thread; failures are ignored.
     */
    public <T extends UseCase.RequestValues, R extends UseCase.ResponseValue> void execute(
            final UseCase<T, R> useCase, T values, Function1<? super R, Unit> onSuccess) {
        execute(useCase, values, new EmptyUseCaseCallback<R>() {
            @Override
            public void onSuccess(R response) {
                onSuccess.invoke(response);
            }
        });
    }

    /**
     * Runs the use case on the calling thread; the callback is called as the use case answers.
     */
    public <T extends UseCase.RequestValues, R extends UseCase.ResponseValue> void executeImmediate(
            final UseCase<T, R> useCase, T values, UseCase.UseCaseCallback<R> callback) {
        useCase.setRequestValues(values);
        useCase.setUseCaseCallback(callback);
        useCase.run();
    }

    /**
     * Runs the use case on the calling thread and passes its response to {@code onSuccess};
     * failures are ignored.
     */
    public <T extends UseCase.RequestValues, R extends UseCase.ResponseValue> void executeImmediate(
            final UseCase<T, R> useCase, T values, Function1<? super R, Unit> onSuccess) {
        executeImmediate(useCase, values, new EmptyUseCaseCallback<R>() {
            @Override
            public void onSuccess(R response) {
                onSuccess.invoke(response);
            }
        });
    }

    private <R extends UseCase.ResponseValue> void notifyResponse(final R response,
            final UseCase.UseCaseCallback<R> useCaseCallback) {
        mainHandler.post(() -> useCaseCallback.onSuccess(response));
    }

    private <R extends UseCase.ResponseValue> void notifyError(
            final UseCase.UseCaseCallback<R> useCaseCallback) {
        mainHandler.post(useCaseCallback::onError);
    }

    private static final class UiCallbackWrapper<R extends UseCase.ResponseValue>
            implements UseCase.UseCaseCallback<R> {
        private final UseCase.UseCaseCallback<R> callback;
        private final UseCaseHandler useCaseHandler;

        UiCallbackWrapper(UseCase.UseCaseCallback<R> callback, UseCaseHandler useCaseHandler) {
            this.callback = callback;
            this.useCaseHandler = useCaseHandler;
        }

        @Override
        public void onSuccess(R response) {
            useCaseHandler.notifyResponse(response, callback);
        }

        @Override
        public void onError() {
            useCaseHandler.notifyError(callback);
        }
    }
}
