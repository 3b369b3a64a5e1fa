/*
 * Two full-screen Compose gates that stand in for the main content: one shows a caller-supplied
 * message while orders are not yet available, the other asks the user to allow notifications
 * before entering. Both are stateless. Values such as notificationsOK and checking come from the
 * caller, and every user action is reported back only through the lambdas. The caller must
 * recompose these screens with updated values after a request or check finishes, because nothing
 * here calls a permission API or changes state.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Nightlight
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.Theme
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.PrimaryButton

/**
 * Lays out an icon badge, the caller's message as a bold centered title, and a fixed explanatory
 * line. It exposes no callbacks, so leaving this screen depends entirely on the caller replacing
 * it.
 */
@Composable
fun ShiftGateScreen(message: String) {
    // fillMaxSize with Arrangement.Center puts the whole group in the middle of the screen, and
    // the 24dp padding keeps long wrapped messages off the edges.
    Column(
        Modifier
            .fillMaxSize()
            .background(Theme.canvas)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .size(84.dp)
                .background(Theme.green, RoundedCornerShape(24.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // A null contentDescription marks the icon as decorative, so accessibility services
            // announce only the two texts.
            Icon(
                Icons.Filled.Nightlight,
                contentDescription = null,
                tint = Theme.amber,
                modifier = Modifier.size(34.dp),
            )
        }
        Spacer(Modifier.height(20.dp))
        // The message is rendered exactly as given. An empty string still leaves the title slot
        // and both spacers in place, so the layout keeps its spacing.
        Text(
            message,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            color = Theme.ink,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            "Vardiya başlayınca siparişler kendiliğinden burada görünür. Uygulamayı kapatabilirsin.",
            style = MaterialTheme.typography.bodyMedium,
            color = Theme.inkSecondary,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Shows the notification setup card, a re-check button and a skip link. notificationsOK decides
 * which visual state the card shows, and checking swaps the re-check button's label for a spinner.
 */
@Composable
fun PermissionGateScreen(
    notificationsOK: Boolean,
    onRequest: () -> Unit,
    onCheck: () -> Unit,
    checking: Boolean,
    onSkip: () -> Unit,
) {
    val context = LocalContext.current
    Column(
        Modifier
            .fillMaxSize()
            .background(Theme.canvas)
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This weighted spacer and the one at the bottom share the leftover height equally, which
        // centers the content vertically while the Column keeps its default top arrangement.
        Spacer(Modifier.weight(1f))
        Column(
            Modifier.padding(horizontal = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier
                    .size(76.dp)
                    .background(Theme.green, RoundedCornerShape(22.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.Inventory2,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(34.dp),
                )
            }
            Spacer(Modifier.height(12.dp))
            Text(
                "Kurulum gerekli",
                fontSize = 26.sp,
                fontWeight = FontWeight.Black,
                color = Theme.ink,
            )
            Text(
                "Paketi kaçırmamak için bildirimlere izin ver:",
                style = MaterialTheme.typography.bodyMedium,
                color = Theme.inkSecondary,
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(22.dp))
        Column(
            Modifier
                .fillMaxWidth()
                .background(Theme.surface, RoundedCornerShape(20.dp))
                .padding(20.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The badge background and the icon below both switch on notificationsOK. When it
                // is true they use greenSoft with a check, and when it is false they use amber at
                // 12% alpha with a bell.
                Box(
                    Modifier
                        .size(44.dp)
                        .background(
                            if (notificationsOK) Theme.greenSoft else Theme.amber.copy(alpha = 0.12f),
                            RoundedCornerShape(13.dp),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        if (notificationsOK) Icons.Filled.Check else Icons.Filled.Notifications,
                        contentDescription = null,
                        tint = if (notificationsOK) Theme.green else Theme.amber,
                        modifier = Modifier.size(22.dp),
                    )
                }
                Spacer(Modifier.size(14.dp))
                Column(modifier = Modifier.weight(1f)) {
                    // The row title stays the same in both states; only the subtitle and the
                    // trailing element change with notificationsOK.
                    Text("Bildirimler açık", fontWeight = FontWeight.Bold, color = Theme.ink)
                    Text(
                        if (notificationsOK) "Yeni paket haberini anında alırsın." else "Yeni paket düştüğünde haber vermemiz için gerekli.",
                        style = MaterialTheme.typography.bodySmall,
                        color = Theme.inkSecondary,
                    )
                }
                // Once notificationsOK is true, a check replaces the pill, so onRequest can no
                // longer be reached from this row.
                if (notificationsOK) {
                    Icon(Icons.Filled.Check, contentDescription = null, tint = Theme.green, modifier = Modifier.size(20.dp))
                } else {
                    // Modifier order matters here. Because background and clickable come before
                    // padding, both the amber pill and the tap area include the 14dp by 8dp
                    // padding around the label.
                    Text(
                        "İzin ver",
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier
                            .background(Theme.amber, RoundedCornerShape(50))
                            .clickable(onClick = onRequest)
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                    )
                }
            }
        }
        Spacer(Modifier.height(18.dp))
        PrimaryButton(
            onClick = onCheck,
            color = Theme.greenSoft,
        ) {
            // While checking is true, the 22dp spinner takes the label's place inside the same
            // button, so the button keeps roughly the same height. onCheck is passed through
            // unchanged in both states.
            if (checking) {
                CircularProgressIndicator(Modifier.size(22.dp), color = Theme.green, strokeWidth = 2.5.dp)
            } else {
                Text("Tekrar kontrol et", color = Theme.green, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.height(10.dp))
        // clickable is placed before padding, so the 10dp padding counts as part of the tap target
        // for onSkip and makes this small text easier to hit.
        Text(
            "Şimdilik atla, yine de gir",
            color = Theme.inkSecondary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier
                .clickable(onClick = onSkip)
                .padding(10.dp),
        )
        Spacer(Modifier.weight(1f))
    }
}
