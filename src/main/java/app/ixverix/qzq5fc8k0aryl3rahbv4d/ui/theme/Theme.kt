/*
 * Holds the app's fixed ARGB colors as shared immutable Compose Color values: a base palette
 * first, then a second group of accent colors.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.Platform
import kotlinx.coroutines.launch

/** Centralized design tokens. */
object Theme {
    val canvas = Color(0xFFF4EFE6)
    val surface = Color(0xFFFFFFFF)
    val green = Color(0xFF1F4D3A)
    val greenSoft = Color(0xFFDCE8DF)
    val amber = Color(0xFFE8A33D)
    val ink = Color(0xFF1E2A24)
    val inkSecondary = Color(0xFF6E766F)
    /**
     * Alpha byte 0x14 is 20 of 255, applied over Ink's own RGB.
     */
    val hairline = Color(0x141E2A24) // ~8% ink
    val error = Color(0xFFB3261E)

    val trendyol = Color(0xFFF27A1A)
    val yemeksepeti = Color(0xFFE5133A)
    val migros = Color(0xFFE8930C)
    /**
     * Uses the same literal as Green but is a separate value, so changing Green leaves this one
     * unchanged.
     */
    val phone = Color(0xFF1F4D3A)
    val other = Color(0xFF5B6B63)
}

/*
 * Defines the app's light Material colour scheme from the Theme palette and shared Compose
 * building blocks that screens reuse: filled and outlined buttons with press feedback, a shadowed
 * card, a pop-in entrance animation, a platform badge, a section label and transparent text field
 * colours. AppTheme must wrap the screens so that LightScheme and MaterialTheme typography reach
 * the composables here that read them. Buttons share one remembered interaction source between the
 * Material button and pressScale. rememberPopIn only produces animated numbers, and the caller
 * must pass them to popIn for anything to move.
 */
/**
 * Matching ignores case, so "Migros" and "MIGROS" both lowercase to "migros" and give
 * Theme.migros. Any unmatched string, including an empty one, falls through to Theme.other.
 */
fun platformColor(raw: String): Color = when (raw.lowercase()) {
    "migros" -> Theme.migros
    "yemeksepeti" -> Theme.yemeksepeti
    "trendyol" -> Theme.trendyol
    "phone" -> Theme.phone
    else -> Theme.other
}

// =============================================================================
//  MATERIAL THEME
// =============================================================================
private val LightScheme = lightColorScheme(
    primary = Theme.green,
    onPrimary = Color.White,
    secondary = Theme.amber,
    onSecondary = Color.White,
    background = Theme.canvas,
    onBackground = Theme.ink,
    surface = Theme.surface,
    onSurface = Theme.ink,
    surfaceVariant = Theme.greenSoft,
    onSurfaceVariant = Theme.inkSecondary,
    error = Theme.error,
    outline = Theme.hairline
)

/**
 * Only the colour scheme is overridden, so typography and shapes stay at the Material defaults.
 */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightScheme, content = content)
}

// =============================================================================
//  COMPONENTS — shared building blocks used across screens
// =============================================================================

// Subtle press feedback for tappable elements: a gentle scale-down on press.
@Composable
private fun Modifier.pressScale(source: MutableInteractionSource): Modifier {
    // The pressed state comes only from this source, so it changes only when the same source is
    // also passed as the button's interactionSource.
    val pressed by source.collectIsPressedAsState()
    // The target is 0.98, a 2% shrink over 90 ms, so a 54 dp tall button draws at about 52.9 dp
    // while held and springs back to 1 when released.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.98f else 1f,
        animationSpec = tween(durationMillis = 90),
        label = "pressScale"
    )
    // The scale is applied in the graphics layer, which changes drawing only, so the layout size
    // stays the same and neighbouring elements do not shift.
    return graphicsLayer { scaleX = scale; scaleY = scale }
}

// Primary call-to-action: solid accent fill, rounded corners, subtle press feedback.
@Composable
fun PrimaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color = Theme.green,
    content: @Composable RowScope.() -> Unit
) {
    // The source is remembered so that one instance survives recomposition and is shared by
    // pressScale and the Button.
    val source = remember { MutableInteractionSource() }
    // fillMaxWidth follows the caller's modifier, so the button always takes the full available
    // width. When disabled, the fill keeps its colour at 50% alpha while the text stays white.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp)
            .pressScale(source),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = color,
            contentColor = Color.White,
            disabledContainerColor = color.copy(alpha = 0.5f),
            disabledContentColor = Color.White
        ),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 14.dp),
        interactionSource = source,
        content = content
    )
}

// Secondary action: outlined in the accent colour on a surface fill.
@Composable
fun OutlineButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit
) {
    val source = remember { MutableInteractionSource() }
    // Only the enabled container and content colours are set, so the disabled colours are the
    // outlinedButtonColors defaults. The border is green at 35% alpha.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 50.dp)
            .pressScale(source),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Theme.surface,
            contentColor = Theme.green
        ),
        border = BorderStroke(1.2.dp, Theme.green.copy(alpha = 0.35f)),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
        interactionSource = source,
        content = content
    )
}

// A soft elevated surface card with a faint shadow.
@Composable
fun Card(
    modifier: Modifier = Modifier,
    background: Color = Theme.surface,
    corner: Int = 20,
    content: @Composable ColumnScope.() -> Unit
) {
    // corner is a plain Int and is read as dp, so the default 20 gives 20 dp rounded corners.
    val shape = RoundedCornerShape(corner.dp)
    // The shadow comes before the background and both use the same shape, so the 6 dp shadow sits
    // behind the rounded fill and follows its outline.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow(elevation = 6.dp, shape = shape)
            .background(background, shape),
        content = content
    )
}

// Fade-and-scale entrance: starts transparent and slightly shrunk, then
// springs up to full size. Returns (alpha, scale).
@Composable
fun rememberPopIn(startScale: Float = 0.88f): Pair<Float, Float> {
    // Both animatables are remembered so their progress survives recomposition. They start at 0
    // alpha and startScale.
    val alpha = remember { Animatable(0f) }
    val scale = remember { Animatable(startScale) }
    // The Unit key makes the effect run once each time this enters composition. Alpha runs in a
    // child coroutine so the fade and the spring run at the same time.
    LaunchedEffect(Unit) {
        launch { alpha.animateTo(1f, animationSpec = tween(durationMillis = 150)) }
        // A damping ratio of 0.5 is underdamped, so the scale briefly overshoots past 1 before it
        // settles.
        scale.animateTo(1f, animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f))
    }
    // The current values are read during composition, so the caller recomposes on every animation
    // frame until both animations finish.
    return alpha.value to scale.value
}

/**
 * This modifier holds no state and applies the given alpha and a uniform scale in one graphics
 * layer.
 */
fun Modifier.popIn(alpha: Float, scale: Float): Modifier =
    this.graphicsLayer { this.alpha = alpha; scaleX = scale; scaleY = scale }

// Small rounded platform label.
@Composable
fun PlatformBadge(platform: Platform, compact: Boolean = false) {
    // The badge colour comes from platformColor(platform.name), so a name that matches none of its
    // cases gives Theme.other.
    Box(
        modifier = Modifier
            .background(platformColor(platform.name), RoundedCornerShape(7.dp))
            .padding(horizontal = 9.dp, vertical = 5.dp)
    ) {
        // When compact is true, shortTitle replaces title. maxLines = 1 keeps the badge to a
        // single line.
        Text(
            text = if (compact) platform.shortTitle else platform.title,
            color = Color.White,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}

/**
 * The 4 dp start padding is chained after the caller's modifier, so it is applied inside any
 * padding or size the caller sets.
 */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
        color = Theme.inkSecondary,
        modifier = modifier.padding(start = 4.dp)
    )
}

// Text field colours with transparent containers and indicators.
@Composable
fun plainField() = OutlinedTextFieldDefaults.colors().copy(
    focusedContainerColor = Color.Transparent,
    unfocusedContainerColor = Color.Transparent,
    disabledContainerColor = Color.Transparent,
    focusedIndicatorColor = Color.Transparent,
    unfocusedIndicatorColor = Color.Transparent,
    disabledIndicatorColor = Color.Transparent
)
