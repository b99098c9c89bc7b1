/*
 * Draws the map screen by collecting the view model's state flows and drawing the map canvas, or a
 * white spinner until both data and camera exist. A top bar, a find-game question banner and a
 * bottom name card are layered over the map. Input goes back to the view model: viewport size,
 * camera gestures, taps, the reset and game buttons, and banner and card taps through remembered
 * click objects. Each overlay's visibility comes only from mode, target, announced and justFound,
 * so the view model's state alone decides what is on screen.
 */
package com.calmelin.world.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.calmelin.world.game.MapViewModel
import com.calmelin.world.game.Mode
import com.calmelin.world.geo.ZoomLevel
import com.calmelin.world.model.TerritoryKind
import com.calmelin.world.ui.MapCanvas
import com.calmelin.world.ui.theme.MapColors

/**
 * An explorable map with the name card and the find-it game layered over it.
 * The map itself is drawn by [com.calmelin.world.ui.MapCanvas]; this file owns the overlays
 * and wires taps to the [MapViewModel].
 */
@Composable
fun MapScreen(viewModel: MapViewModel, onShowAbout: () -> Unit) {
    // Each flow is read through a delegate, so any emission recomposes this function and redraws
    // every overlay that reads the value.
    val data by viewModel.data.collectAsState()
    val camera by viewModel.camera.collectAsState()
    val highlight by viewModel.highlight.collectAsState()
    val announced by viewModel.announced.collectAsState()
    val mode by viewModel.mode.collectAsState()
    val target by viewModel.target.collectAsState()
    val justFound by viewModel.justFound.collectAsState()
    val level by viewModel.level.collectAsState()

    // Reports the box's pixel size to the view model on first layout and after every resize, such
    // as rotation.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MapColors.ocean)
            .onSizeChanged { size -> viewModel.onViewportChanged(size.width.toFloat(), size.height.toFloat()) }
    ) {
        // Delegated properties cannot be smart-cast, so they are copied to locals that can be
        // null-checked and passed on as non-null.
        val mapData = data
        val mapCamera = camera
        // The overlays below are drawn in both branches, so the buttons show even while the
        // spinner is up.
        if (mapData != null && mapCamera != null) {
            MapCanvas(
                data = mapData,
                camera = mapCamera,
                highlight = highlight,
                onCameraChange = viewModel::setCamera,
                onTap = viewModel::onTap,
            )
        } else {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Color.White)
            }
        }

        // Top bar: zoom-level chip on the left, the two big friendly buttons on the right.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .systemBarsPadding()
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // SpaceBetween pushes the chip to the left edge and the button group to the right
            // edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only a long press on the chip opens the about screen, and a plain tap does
                // nothing.
                ZoomLevelChip(level, mode, onLongClick = onShowAbout)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RoundButton(
                        icon = Icons.Filled.Public,
                        description = "Show the whole world",
                        onClick = viewModel::resetCamera,
                    )
                    Spacer(Modifier.width(8.dp))
                    // The icon, spoken description, action and highlight all switch on mode, so in
                    // FIND this is a Close button with the secondary colour that stops the game.
                    RoundButton(
                        icon = if (mode == Mode.FIND) Icons.Filled.Close else Icons.Filled.Search,
                        description = if (mode == Mode.FIND) "Stop the game" else "Play find it",
                        onClick = { if (mode == Mode.FIND) viewModel.stopFind() else viewModel.startFind() },
                        highlighted = mode == Mode.FIND,
                    )
                }
            }

            // Shown only in FIND with a target; the offset -it slides the banner in and out by its
            // full height from above.
            AnimatedVisibility(
                visible = mode == Mode.FIND && target != null,
                enter = fadeIn() + slideInVertically { -it },
                exit = fadeOut() + slideOutVertically { -it },
            ) {
                // Target is checked again inside because the content stays composed during the
                // exit animation, and if target is null by then nothing is drawn.
                target?.let { spoken ->
                    QuestionBanner(
                        question = "Can you find ${spoken.name}?",
                        onClick = remember(viewModel) { RepeatQuestionClick(viewModel) },
                        modifier = Modifier.padding(top = 10.dp),
                    )
                }
            }
        }

        // Bottom: the name card, shown in explore mode or right after a find.
        AnimatedVisibility(
            visible = announced != null && (mode == Mode.EXPLORE || justFound),
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = fadeIn() + slideInVertically { it },
            exit = fadeOut() + slideOutVertically { it },
        ) {
            // Shown when something is announced and either the mode is EXPLORE or a find just
            // happened, so in FIND with justFound false the card stays hidden even with an
            // announcement. The offset it slides it from below.
            announced?.let { territory ->
                NameCard(
                    name = territory.name,
                    context = territory.kind.contextLine(territory.context),
                    celebrating = justFound,
                    onClick = remember(viewModel) { RepeatAnnouncementClick(viewModel) },
                    modifier = Modifier
                        .systemBarsPadding()
                        .padding(horizontal = 12.dp, vertical = 14.dp),
                )
            }
        }
    }
}

/** Child-facing words for what kind of thing a territory is. */
private fun TerritoryKind.contextLine(context: String): String = when (this) {
    // The when is an expression over the enum, so it must cover every kind, and a new kind will
    // not compile until it gets a line here.
    TerritoryKind.CONTINENT -> "a continent"
    // A country with an empty context falls back to a plain phrase: context "Europe" gives "in
    // Europe", and "" gives "a country".
    TerritoryKind.COUNTRY -> if (context.isNotEmpty()) "in $context" else "a country"
    TerritoryKind.PROVINCE -> "in $context"
    TerritoryKind.LAKE -> "a lake"
    TerritoryKind.OCEAN -> "the sea"
}

@Composable
private fun ZoomLevelChip(level: ZoomLevel, mode: Mode, onLongClick: () -> Unit) {
    // Maps each zoom level to its chip word, showing PROVINCE as "States"; the when must also
    // cover every level.
    val text = when (level) {
        ZoomLevel.CONTINENT -> "Continents"
        ZoomLevel.COUNTRY -> "Countries"
        ZoomLevel.PROVINCE -> "States"
    }
    // combinedClickable needs an onClick, and an empty one leaves long press as the only action.
    // RoundedCornerShape(50) is a 50 percent corner, which makes a pill.
    Surface(
        modifier = Modifier.combinedClickable(onLongClick = onLongClick, onClick = {}),
        shape = RoundedCornerShape(50),
        color = Color.White.copy(alpha = 0.9f),
    ) {
        // In FIND the game tag is added, for example "Countries · find it".
        Text(
            text = if (mode == Mode.FIND) "$text · find it" else text,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
            color = MapColors.label,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

@Composable
private fun RoundButton(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
    highlighted: Boolean = false,
) {
    // A fixed 52dp circle. When highlighted, the fill is the secondary colour and the icon turns
    // white so it stays readable.
    Surface(
        modifier = Modifier
            .size(52.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(50),
        color = if (highlighted) MaterialTheme.colorScheme.secondary else Color.White.copy(alpha = 0.9f),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = icon,
                contentDescription = description,
                modifier = Modifier.size(28.dp),
                tint = if (highlighted) Color.White else MapColors.label,
            )
        }
    }
}

/** "Can you find ___?" — tap to have it read aloud again. */
@Composable
private fun QuestionBanner(question: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier comes before clickable, so padding passed in, such as the 10dp top
    // gap, lies outside the tap area.
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.primary,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A weight that does not fill lets a long question wrap instead of pushing the icon
            // off, while a short one keeps its own width.
            Text(
                text = question,
                modifier = Modifier.weight(1f, fill = false),
                color = MaterialTheme.colorScheme.onPrimary,
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(Modifier.width(14.dp))
            Icon(
                imageVector = Icons.AutoMirrored.Filled.VolumeUp,
                contentDescription = "Say it again",
                modifier = Modifier.size(28.dp),
                tint = MaterialTheme.colorScheme.onPrimary,
            )
        }
    }
}

/** The big name with its context line, and a "say it again" icon; tap to hear it. */
@Composable
private fun NameCard(
    name: String,
    context: String,
    celebrating: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Animates the scale to 1.02 while celebrating and back to 1 afterwards, giving a slight grow
    // on a find.
    val scale by animateFloatAsState(
        targetValue = if (celebrating) 1.02f else 1f,
        label = "celebrate",
    )
    // Celebrating swaps the surface to the secondary colour, and the text and icon below switch to
    // onSecondary to keep contrast.
    val container = if (celebrating) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.surface
    // scale only changes how the card is drawn, not its layout, so the 2 percent growth does not
    // shift anything around it.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .scale(scale)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(28.dp),
        color = container,
        shadowElevation = 8.dp,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 22.dp, vertical = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted column takes all width left after the icon, keeping the icon at the
            // right edge whatever the name length.
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = name,
                    color = if (celebrating) MaterialTheme.colorScheme.onSecondary else MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.displayMedium,
                    textAlign = TextAlign.Start,
                )
                // While celebrating, the context line uses onSecondary at 85 percent alpha so it
                // reads as less prominent than the name.
                Text(
                    text = context,
                    color = if (celebrating) MaterialTheme.colorScheme.onSecondary.copy(alpha = 0.85f)
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            // The icon is larger than the banner's (36dp against 28dp) and its tint follows the
            // same celebrating swap.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.VolumeUp,
                contentDescription = "Say it again",
                modifier = Modifier.size(36.dp),
                tint = if (celebrating) MaterialTheme.colorScheme.onSecondary else MaterialTheme.colorScheme.primary,
            )
        }
    }
}
