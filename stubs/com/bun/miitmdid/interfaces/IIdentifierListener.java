/* Stand-in for the MSA SDK's result listener (the SDK is not served). */
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void onSupport(IdSupplier supplier);
}
