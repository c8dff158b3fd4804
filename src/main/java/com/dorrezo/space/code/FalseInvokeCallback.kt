/*
 * Function object with no arguments that sets the host presenter's loading state to false when
 * invoked.
 */
package com.dorrezo.space.code

/**
 * 将加载状态设为false的回调
 */
class FalseInvokeCallback(val host: BaseWebPresenter) : Function0<Unit> {
    override fun invoke() {
        host.setLoadingState(false)
    }
}
