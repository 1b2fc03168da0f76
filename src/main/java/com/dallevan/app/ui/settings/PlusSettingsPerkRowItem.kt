package com.dallevan.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp
import com.dallevan.app.data.plus.PlusStatus

/**
 * One row of perk tiles. Each tile gets weight 1, so n perks share the width left after the 10.dp
 * gaps equally. For example, two perks in a 500 dp row are 245 dp each.
 */
internal class PlusSettingsPerkRowItem(
    private val row: List<PlusPerk>,
    private val sidebarFocusRequester: FocusRequester,
    private val statusState: State<PlusStatus>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        if ((changed and 17) == 16) {
            if (composer.skipping) {
                composer.skipToGroupEnd()
                return
            }
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1625224334,
                changed,
                -1,
                "com.dallevan.app.ui.settings.PlusSettingsContent.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PlusSettingsScreen.kt:198)",
            )
        }
        // A minimum-intrinsic height, combined with fillMaxHeight on each tile, makes every tile
        // as tall as the tallest tile's minimum height.
        val modifier =
            Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
        val spacedBy =
            Arrangement.spacedBy(
                10.dp,
            )
        // Expanded Row layout: measure policy, layout node and its content.
        sourceInformationMarkerStart(
            composer,
            693286680,
            "CC(Row)P(2,1,3)98@4939L58,99@5002L130:Row.kt#2w3rfo",
        )
        val top = Alignment.Top
        val measurePolicy = rowMeasurePolicy(spacedBy, top, composer, 6)
        sourceInformationMarkerStart(
            composer,
            -1323940314,
            "CC(Layout)P(!1,2)78@3182L23,81@3333L411:Layout.kt#80mrfh",
        )
        val compositeKeyHash = composer.compoundKeyHash
        val localMap = composer.currentCompositionLocalMap
        val materialized = composer.materializeModifier(modifier)
        val constructor = ComposeUiNode.Constructor
        sourceInformationMarkerStart(
            composer,
            -692256719,
            "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp",
        )
        if (composer.applier !is Applier<*>) {
            invalidApplier()
        }
        composer.startReusableNode()
        // The layout node is created only while inserting. On later compositions the existing node
        // is reused and its properties are updated.
        if (composer.inserting) {
            composer.createNode(constructor)
        } else {
            composer.useNode()
        }
        val updater = Updater<ComposeUiNode>(composer)
        updater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
        updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
        val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
        // The key hash is applied only on insert or when it differs from the remembered value.
        // This avoids redundant node updates.
        if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
            composer.updateRememberedValue(compositeKeyHash)
            composer.apply(compositeKeyHash, setCompositeKeyHash)
        }
        updater.set(materialized, ComposeUiNode.SetModifier)
        sourceInformationMarkerStart(composer, -407918630, "C100@5047L9:Row.kt#2w3rfo")
        val rowScope = RowScopeInstance
        composer.startReplaceGroup(1809830840)
        // statusState.value is read here, so any status change recomposes the whole row. Only the
        // first tile gets the sidebar focus requester, and the rest get null.
        this.row.forEachIndexed { index, perk ->
            PerkTile(
                perk,
                this.statusState.value.paywall,
                with(rowScope) { Modifier.weight(1.0f) }.fillMaxHeight(),
                if (index == 0) this.sidebarFocusRequester else null,
                composer,
                0,
            )
        }
        composer.endReplaceGroup()
        // A single perk still takes only half of the row.
        composer.startReplaceGroup(1809843152)
        // With one perk, the tile and the spacer each weigh 1. The tile then gets (width − 10.dp)
        // / 2, matching the tiles of a two-perk row.
        if (this.row.size == 1) {
            Spacer(
                with(rowScope) { Modifier.weight(1.0f) },
                composer,
                0,
            )
        }
        composer.endReplaceGroup()
        // The four marker starts above close here in reverse order. endNode must come after the
        // row content and before the outer Layout and Row markers end.
        sourceInformationMarkerEnd(composer)
        composer.endNode()
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerEnd(composer)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
