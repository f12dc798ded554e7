/*
 * Callback for the balance configuration; implementers must accept null.
 */
package com.zalsatix.eventbrowser.balance;

import android.support.annotation.Nullable;

public interface BalanceConfigUser {
    void onConfigReady(@Nullable BalanceConfig config);
}
