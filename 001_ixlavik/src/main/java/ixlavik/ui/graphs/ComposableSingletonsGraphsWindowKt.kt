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
   * Each pane passes the fit straight through. As vals of an object, each lambda is created once
   * and that one instance is reused everywhere.
   */
  internal val lambda_damage_graph: @Composable @JvmSuppressWildcards (FitHandle) -> Unit =
    { fit ->
      DamageGraphPane(fit)
    }

  internal val lambda_remote_repairs_graph_pane: @Composable @JvmSuppressWildcards (FitHandle) -> Unit =
    { fit ->
      RemoteRepairsGraphPane(fit)
    }

  internal val lambda_energy_neutralization_graph_pane: @Composable @JvmSuppressWildcards (FitHandle) -> Unit =
    { fit ->
      EnergyNeutralizationGraphPane(fit)
    }

  internal val lambda_ecm_effectiveness_graph_pane: @Composable @JvmSuppressWildcards (FitHandle) -> Unit =
    { fit ->
      EcmEffectivenessGraphPane(fit)
    }

  internal val lambda_webification_graph_pane: @Composable @JvmSuppressWildcards (FitHandle) -> Unit =
    { fit ->
      WebificationGraphPane(fit)
    }

  internal val lambda_targeting_range_dampening_graph_pane: @Composable @JvmSuppressWildcards (FitHandle) -> Unit =
    { fit ->
      TargetingRangeDampeningGraphPane(fit)
    }

  internal val lambda_scan_resolution_dampening_graph_pane: @Composable @JvmSuppressWildcards (FitHandle) -> Unit =
    { fit ->
      ScanResolutionDampeningGraphPane(fit)
    }

  internal val lambda_turret_range_disruption_graph_pane: @Composable @JvmSuppressWildcards (FitHandle) -> Unit =
    { fit ->
      TurretRangeDisruptionGraphPane(fit)
    }

  internal val lambda_missile_range_disruption_graph_pane: @Composable @JvmSuppressWildcards (FitHandle) -> Unit =
    { fit ->
      MissileRangeDisruptionGraphPane(fit)
    }

  internal val lambda_target_painting_graph_pane: @Composable @JvmSuppressWildcards (FitHandle) -> Unit =
    { fit ->
      TargetPaintingGraphPane(fit)
    }


  internal val lambda_capacitor_level_graph_pane: @Composable @JvmSuppressWildcards (FitHandle) -> Unit =
    { fit ->
      CapacitorLevelGraphPane(fit)
    }

  internal val lambda_capacitor_regeneration_graph_pane: @Composable @JvmSuppressWildcards (FitHandle) -> Unit =
    { fit ->
      CapacitorRegenerationGraphPane(fit)
    }

  internal val lambda_shield_regeneration_graph_pane: @Composable @JvmSuppressWildcards (FitHandle) -> Unit =
    { fit ->
      ShieldRegenerationGraphPane(fit)
    }

  internal val lambda_speed_graph_pane: @Composable @JvmSuppressWildcards (FitHandle) -> Unit =
    { fit ->
      SpeedGraphPane(fit)
    }


  internal val lambda_distance_travelled_graph_pane: @Composable @JvmSuppressWildcards (FitHandle) -> Unit =
    { fit ->
      DistanceTravelledGraphPane(fit)
    }

  internal val lambda_lock_time_graph_pane: @Composable @JvmSuppressWildcards (FitHandle) -> Unit =
    { fit ->
      LockTimeGraphPane(fit)
    }

  /**
   * The fit argument is ignored because GenericEffectGraphPane takes none, so every fit gets the
   * same pane.
   */
  internal val lambda_generic_effect_graph_pane: @Composable @JvmSuppressWildcards (FitHandle) -> Unit =
    {
      GenericEffectGraphPane()
    }

  /**
   * Both the source and the row index are ignored, so a graph source row gets no extra content.
   */
  internal val lambda_graph_source_row: @Composable @JvmSuppressWildcards GridScope.GridRowScope.(GraphSource, Int) -> Unit =
    { _, rowIndex ->
      // No custom content
    }

  /**
   * The extra-light weight sets this placeholder apart from the fit names, which use the default
   * text style.
   */
  internal val lambda_add_fit_cell: @Composable @JvmSuppressWildcards GridScope.GridCellScope.() -> Unit =
    {
      SingleLineText(
        "Add fit",
        style = LocalTextStyle.current.copy(fontWeight = FontWeight.ExtraLight)
      )
    }

  /**
   * The String argument is ignored and the label is built from the fit alone. A fit named "My fit"
   * on a ship whose short name is "Abc" reads "My fit (Abc)".
   */
  internal val lambda_fit_selector: @Composable @JvmSuppressWildcards RowScope.(FitHandle, String) -> Unit =
    { fit, _ ->
      VerticallyCenteredRow(
        horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)
      ) {
        // Add ship icon
        val shipType = IxlavikContext.eveData.shipType(fit.shipTypeId)
        // The ship type is looked up once and used for both the icon and the short name in the
        // label. The icon uses the theme's small type-icon size.
        Icons.EveItemType(
          shipType,
          modifier = Modifier.size(IxlavikTheme.sizes.eveTypeIconSmall)
        )

        // Add fit name
        SingleLineText("${fit.name} (${shortName(shipType)})")
      }
    }
}
