/*
 * Keeps each composable lambda used by the graphs window as one stored value in a singleton
 * object, so every caller reuses the same lambda instance instead of creating a new one on each
 * composition. The pane values all share the type (FitHandle) -> Unit and pass the fit straight to
 * the matching pane composable. The cell values draw grid and row content for the graph source
 * list. Beyond the fit handed in, the only other state they read is the global EVE data and the
 * theme.
 */
package ixlavik.ui.graphs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import compose.widgets.GridScope
import compose.widgets.VerticallyCenteredRow

import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.ui.Icons
import ixlavik.ui.SingleLineText
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.shortName

/**
 * Composable lambdas shared by the graphs window: the graph panes, the graph source list cells and the fit selector.
 */
internal object ComposableSingletonsGraphsWindowKt {

  /**
   * All pane values below share this type, so any of them can fill a slot that expects one pane;
   * this one passes the fit unchanged to DamageGraphPane.
   */
  internal val damageGraphPane: @Composable @JvmSuppressWildcards (FitHandle) -> Unit =
    { fit ->
      DamageGraphPane(fit)
    }

  internal val remoteRepairsGraphPane: @Composable @JvmSuppressWildcards (FitHandle) -> Unit =
    { fit ->
      RemoteRepairsGraphPane(fit)
    }

  internal val energyNeutralizationGraphPane: @Composable @JvmSuppressWildcards (FitHandle) -> Unit =
    { fit ->
      EnergyNeutralizationGraphPane(fit)
    }

  internal val ecmEffectivenessGraphPane: @Composable @JvmSuppressWildcards (FitHandle) -> Unit =
    { fit ->
      EcmEffectivenessGraphPane(fit)
    }

  internal val webificationGraphPane: @Composable @JvmSuppressWildcards (FitHandle) -> Unit =
    { fit ->
      WebificationGraphPane(fit)
    }

  internal val targetingRangeDampeningGraphPane: @Composable @JvmSuppressWildcards (FitHandle) -> Unit =
    { fit ->
      TargetingRangeDampeningGraphPane(fit)
    }

  internal val scanResolutionDampeningGraphPane: @Composable @JvmSuppressWildcards (FitHandle) -> Unit =
    { fit ->
      ScanResolutionDampeningGraphPane(fit)
    }

  internal val turretRangeDisruptionGraphPane: @Composable @JvmSuppressWildcards (FitHandle) -> Unit =
    { fit ->
      TurretRangeDisruptionGraphPane(fit)
    }

  internal val missileRangeDisruptionGraphPane: @Composable @JvmSuppressWildcards (FitHandle) -> Unit =
    { fit ->
      MissileRangeDisruptionGraphPane(fit)
    }

  internal val targetPaintingGraphPane: @Composable @JvmSuppressWildcards (FitHandle) -> Unit =
    { fit ->
      TargetPaintingGraphPane(fit)
    }


  /**
   * The capacitor, shield and speed panes follow the same pattern: one fit in, one pane composable
   * called, nothing returned.
   */
  internal val capacitorLevelGraphPane: @Composable @JvmSuppressWildcards (FitHandle) -> Unit =
    { fit ->
      CapacitorLevelGraphPane(fit)
    }

  internal val capacitorRegenerationGraphPane: @Composable @JvmSuppressWildcards (FitHandle) -> Unit =
    { fit ->
      CapacitorRegenerationGraphPane(fit)
    }

  internal val shieldRegenerationGraphPane: @Composable @JvmSuppressWildcards (FitHandle) -> Unit =
    { fit ->
      ShieldRegenerationGraphPane(fit)
    }

  internal val speedGraphPane: @Composable @JvmSuppressWildcards (FitHandle) -> Unit =
    { fit ->
      SpeedGraphPane(fit)
    }


  internal val distanceTravelledGraphPane: @Composable @JvmSuppressWildcards (FitHandle) -> Unit =
    { fit ->
      DistanceTravelledGraphPane(fit)
    }

  internal val lockTimeGraphPane: @Composable @JvmSuppressWildcards (FitHandle) -> Unit =
    { fit ->
      LockTimeGraphPane(fit)
    }

  /**
   * The lambda's single FitHandle parameter is never read, so GenericEffectGraphPane draws the
   * same content whichever fit is passed.
   */
  internal val genericEffectGraphPane: @Composable @JvmSuppressWildcards (FitHandle) -> Unit =
    {
      GenericEffectGraphPane()
    }

  /**
   * Both the source and the first info column index are ignored, so a graph source row gets no extra content.
   */
  internal val emptyFitRowInfo: @Composable @JvmSuppressWildcards GridScope.GridRowScope.(GraphSource, Int) -> Unit =
    { _, _ ->
      // No custom content
    }

  /**
   * Copying the ambient text style and changing only the weight to ExtraLight keeps the
   * surrounding size and colour. This makes the "Add fit" placeholder fainter than the real fit
   * rows beside it.
   */
  internal val addFitPlaceholder: @Composable @JvmSuppressWildcards GridScope.GridCellScope.() -> Unit =
    {
      SingleLineText(
        "Add fit",
        style = LocalTextStyle.current.copy(fontWeight = FontWeight.ExtraLight)
      )
    }

  /**
   * The String argument is ignored, so the label depends only on the fit. Small theme spacing
   * separates the ship icon from the text.
   */
  internal val fitLabel: @Composable @JvmSuppressWildcards RowScope.(FitHandle, String) -> Unit =
    { fit, _ ->
      VerticallyCenteredRow(
        horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)
      ) {
        // Add ship icon
        val shipType = IxlavikContext.eveData.shipType(fit.shipTypeId)
        // The ship type looked up from the fit's shipTypeId drives both this icon and the text
        // after it. For a fit named "Brawler", the text reads "Brawler (" followed by shortName of
        // that type and ")".
        Icons.EveItemType(
          shipType,
          modifier = Modifier.size(IxlavikTheme.sizes.eveTypeIconSmall)
        )

        // Add fit name
        SingleLineText("${fit.name} (${shortName(shipType)})")
      }
    }
}
