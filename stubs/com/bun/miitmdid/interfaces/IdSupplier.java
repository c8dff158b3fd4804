/* Stand-in for the MSA SDK's identifier supplier (the SDK is not served). */
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();
}
