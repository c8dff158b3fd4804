/*
 * Stores a received OAID in OaidHelper, then passes the no-argument callback to the shared
 * loader's dispatch, which marks the result as received.
 */
package com.dorrezo.space.code

/**
 * 保存oaid并分发回调
 */
class OaidResultCallback(val callback: () -> Unit) : Function1<String, Unit> {
    override fun invoke(oaid: String) {
        OaidHelper.oaid = oaid
        OaidHelper.holder.dispatchCallback(callback)
    }
}
