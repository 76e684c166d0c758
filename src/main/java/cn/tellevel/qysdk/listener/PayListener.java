/*
 * Pay results keyed by the game's own order id; onSuccess adds the SDK's order id and the echoed
 * extras.
 */
package cn.tellevel.qysdk.listener;

public interface PayListener {
    void onSuccess(String sdkOrderId, String cpOrderId, String extrasParams);

    void onCancel(String cpOrderId);

    void onFailed(String cpOrderId, String msg);
}
