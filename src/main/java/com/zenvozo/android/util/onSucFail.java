package com.zenvozo.android.util;

/**
 * Callback for an asynchronous operation that ends either with a value or with an error.
 * Exactly one of the two methods is called per operation.
 *
 * @param <T> type of the value handed to {@link #Success(Object)}
 * @param <E> type of the error handed to {@link #Failure(Exception)}
 */
public interface onSucFail<T, E extends Exception> {

    /**
     * The operation finished with the given value.
     */
    void Success(T value);

    /**
     * The operation failed with the given error.
     */
    void Failure(E error);
}
