/*
 * Receives the result of QuYouSdk.exit, which reports through onSuccess.
 */
package cn.tellevel.qysdk.listener;

public interface ExitListener {
    void onSuccess();

    void onFailed(String msg);
}
