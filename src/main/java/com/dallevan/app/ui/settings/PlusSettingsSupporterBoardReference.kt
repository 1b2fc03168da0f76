/*
 * Wraps PlusSettingsViewModel.setSupporterBoard as a function of two Booleans, bound to one view
 * model instance.
 */
package com.dallevan.app.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

internal class PlusSettingsSupporterBoardReference(
    boundReceiver: Any,
) : FunctionReferenceImpl(
        2,
        boundReceiver,
        PlusSettingsViewModel::class.java,
        "setSupporterBoard",
        "setSupporterBoard(ZZ)V",
        0,
    ),
    Function2<Boolean, Boolean, Unit> {
    /**
     * Casts the bound receiver back to PlusSettingsViewModel and passes both flags in order. A
     * receiver of any other type throws ClassCastException.
     */
    override fun invoke(
        shown: Boolean,
        anonymous: Boolean,
    ) {
        (this.receiver as PlusSettingsViewModel).setSupporterBoard(
            shown,
            anonymous,
        )
    }
}
