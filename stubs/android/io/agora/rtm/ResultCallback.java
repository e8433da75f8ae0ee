// Stand-in for the Agora RTM SDK (native-only, can't run on the JVM): only the members this app calls.
package io.agora.rtm;

public interface ResultCallback<T> {
    void onSuccess(T responseInfo);

    void onFailure(ErrorInfo errorInfo);
}
