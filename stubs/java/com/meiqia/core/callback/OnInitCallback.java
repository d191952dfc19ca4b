// Stand-in for the Meiqia SDK's OnInitCallback: told whether the customer-service SDK started.
package com.meiqia.core.callback;

public interface OnInitCallback {
    void onSuccess(String clientId);

    void onFailure(int code, String message);
}
