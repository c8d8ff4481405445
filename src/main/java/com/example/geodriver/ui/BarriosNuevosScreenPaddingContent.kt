package com.example.geodriver.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyDslKt
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp
import com.example.geodriver.data.BarrioDesconocidoEntity
import com.example.geodriver.data.GeoDriverDatabase
import kotlinx.coroutines.CoroutineScope

/**
 * Content for a padded screen slot. It shows a header and one row per unknown neighbourhood
 * record, or an empty-state item when there are none.
 */
internal class BarriosNuevosScreenPaddingContent(
    private val registrosDelegate: State<List<BarrioDesconocidoEntity>>,
    private val colorRojoSeguro: Long,
    private val scope: CoroutineScope,
    private val context: Context,
    private val db: GeoDriverDatabase,
    private val mostrarConfirmLimpiarDelegate: MutableState<Boolean>,
    private val colorVerdeSeguro: Long
) : Function3<PaddingValues, Composer, Int, Unit> {
    override operator fun invoke(
        padding: PaddingValues,
        composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        // The padding state is held in the bits of 0xe. When the caller leaves them unset, the
        // padding is compared here: 4 means it changed, 2 means it is the same.
        if (changed and 0xe == 0) dirty = dirty or if (composer.changed(padding)) 4 else 2
        // Skip when the padding is unchanged and the composer allows skipping.
        if (dirty and 0x5b == 18 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // The padding is applied after fillMaxSize, so the list stays inside the area the caller
        // reserves.
        val modifier: Modifier = Modifier.Companion
            .fillMaxSize()
            .padding(padding)
        val alignment: Alignment = Alignment.TopCenter
        // Each sourceInformationMarkerStart here and at 66, 75 and 107 must be matched by one of
        // the four marker ends after the node closes.
        ComposerKt.sourceInformationMarkerStart(
            composer,
            1042775818,
            "CC(Box)N(modifier,contentAlignment,propagateMinConstraints,content)71@3424L131:Box.kt#2w3rfo"
        )
        val maybeCachedBoxMeasurePolicy: MeasurePolicy =
            BoxKt.maybeCachedBoxMeasurePolicy(alignment, false)
        ComposerKt.sourceInformationMarkerStart(
            composer,
            -1159599143,
            "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh"
        )
        val compositeKeyHash: Int = ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0).hashCode()
        val localValue: CompositionLocalMap = composer.currentCompositionLocalMap
        val materialize: Modifier = ComposedModifierKt.materializeModifier(composer, modifier)
        val func = ComposeUiNode.Constructor
        ComposerKt.sourceInformationMarkerStart(
            composer,
            -553112988,
            "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp"
        )
        if ((composer.applier !is Applier<*>)) {
            ComposablesKt.invalidApplier()
        }
        // A new node is created only while inserting and reused otherwise. Either way it must be
        // closed by the endNode below.
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(func)
        } else {
            composer.useNode()
        }
        val updater: Composer = Updater.constructor_impl(composer)
        Updater.set_impl_2(
            updater,
            maybeCachedBoxMeasurePolicy,
            ComposeUiNode.SetMeasurePolicy
        )
        Updater.set_impl_2(
            updater,
            localValue,
            ComposeUiNode.SetResolvedCompositionLocals
        )
        // init only runs when the node is created. The set calls above and below reapply their
        // value whenever it changes.
        Updater.init_impl_2(
            updater,
            compositeKeyHash,
            ComposeUiNode.SetCompositeKeyHash
        )
        Updater.reconcile_impl(updater, ComposeUiNode.ApplyOnDeactivatedNodeAssertion)
        Updater.set_impl_2(updater, materialize, ComposeUiNode.SetModifier)
        ComposerKt.sourceInformationMarkerStart(composer, 1833054614, "C72@3469L9:Box.kt#2w3rfo")
        val registrosDelegate: State<List<BarrioDesconocidoEntity>> = this.registrosDelegate
        val colorRojoSeguro: Long = this.colorRojoSeguro
        val scope: CoroutineScope = this.scope
        val context: Context = this.context
        val db: GeoDriverDatabase = this.db
        val mostrarConfirmLimpiarDelegate: MutableState<Boolean> =
            this.mostrarConfirmLimpiarDelegate
        val colorVerdeSeguro: Long = this.colorVerdeSeguro
        // The width is capped at 480dp, and the TopCenter box centers it. On an 800dp-wide screen
        // the column is 480dp wide, and its content is 448dp after the 16dp side padding.
        LazyDslKt.LazyColumn(
            Modifier.Companion
                .widthIn(max = 480.dp)
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            null,
            PaddingValues(top = 8.dp, bottom = 24.dp),
            false,
            Arrangement.spacedBy(10.dp),
            null,
            null,
            false,
            null,
            { it: LazyListScope ->
                buildItems(
                    registrosDelegate, colorRojoSeguro, scope, context, db,
                    mostrarConfirmLimpiarDelegate, colorVerdeSeguro, it
                )
            },
            composer,
            24966,
            490
        )
        ComposerKt.sourceInformationMarkerEnd(composer)
        composer.endNode()
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
    }

    private fun buildItems(
        registrosDelegate: State<List<BarrioDesconocidoEntity>>,
        colorRojoSeguro: Long,
        scope: CoroutineScope,
        context: Context,
        db: GeoDriverDatabase,
        mostrarConfirmLimpiarDelegate: MutableState<Boolean>,
        colorVerdeSeguro: Long,
        it: LazyListScope
    ) {
        // The header item appears only when there is at least one record.
        val registros = registrosDelegate.value
        if (registros.isNotEmpty())
            it.item(
                content = ComposableLambdaKt.composableLambdaInstance(
                    -1750508079,
                    true,
                    ContentTop(colorRojoSeguro, scope, context, db, mostrarConfirmLimpiarDelegate)
                )
            )
        // The empty-state item and the record rows are mutually exclusive.
        if (registrosDelegate.value.isEmpty()) it.item(
            content = ComposableLambdaKt.composableLambdaInstance(
                846311624,
                true,
                EmptyContent(colorVerdeSeguro)
            )
        ) else {
            val registros = registrosDelegate.value
            // Rows are keyed by id, so a row keeps its state when others are removed or reordered.
            // The lazy list rejects duplicate keys, so ids must be unique.
            val keyFunction: (BarrioDesconocidoEntity) -> Any = { it.id }
            // A null content type puts every row in one shared type.
            val contentTypeFunction: (BarrioDesconocidoEntity) -> Any? = { null }
            it.items(
                count = registros.size,
                key = { index: Int -> keyFunction(registros[index]) },
                contentType = { index: Int -> contentTypeFunction(registros[index]) },
                itemContent = ComposableLambdaKt.composableLambdaInstance(
                    802480018,
                    true,
                    { itemScope: LazyItemScope, i: Int, composer: Composer, changed: Int ->
                        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
                        var dirty = changed
                        // Bits 6 track the item scope and bits 0x30 track the index. Either one is
                        // compared only when the caller left it unset.
                        if (changed and 6 == 0) dirty =
                            dirty or if (composer.changed(itemScope)) 4 else 2
                        if (changed and 0x30 == 0) dirty =
                            dirty or if (composer.changed(
                                    i
                                )
                            ) 0x20 else 0x10
                        // The row is skipped only when neither argument changed and the composer
                        // allows it.
                        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 1)) {
                            if (ComposerKt.isTraceInProgress()) ComposerKt.traceEventStart(
                                802480018,
                                dirty,
                                -1,
                                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                            )
                            val item = registros[i]
                            composer.startReplaceGroup(1995509415)
                            FilaBarrioDesconocido(item, composer, 0)
                            composer.endReplaceGroup()
                            if (ComposerKt.isTraceInProgress()) ComposerKt.traceEventEnd()
                        } else composer.skipToGroupEnd()
                    }
                )
            )
        }
    }

}
