/*
 * Receives an outcome: a Throwable through onFailure, or a result of type T through onSuccess.
 */
package io.agora.base;

public interface Callback<T> {

    void onFailure(Throwable throwable);

    void onSuccess(T data);

}
