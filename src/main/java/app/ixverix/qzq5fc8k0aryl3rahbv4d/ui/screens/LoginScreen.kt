/*
 * Renders a phone-and-password sign-in form and hands the credentials to Session.login, calling
 * onSignedIn only when that call returns without throwing. Local state ties the parts together:
 * the typed text, the error message, the busy flag and the shake offset are read by both the
 * submit function and the layout. The submit function sets busy, launches the login in the
 * composition's coroutine scope and, on failure, shows the exception message, fires an error
 * haptic and shakes the card. The button and the password field's Go key both route through
 * submit, which rechecks canSubmit.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.ixverix.qzq5fc8k0aryl3rahbv4d.audio.NewOrderAlarm
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.Session
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.PrimaryButton
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.Theme
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.plainField
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.popIn
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.rememberPopIn

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Sign-in with phone + password.
 *  Accounts are created by the shop owner in the panel, not self-registered. */
@Composable
fun LoginScreen(onSignedIn: () -> Unit) {
    // The same context is passed to Session.login and to the error haptic.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the typed phone and password across configuration changes, while
    // error and busy use plain remember and start fresh.
    var phone by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // shake holds the card's horizontal offset in dp and rests at 0; enter drives the whole
    // form from hidden (0) to shown (1).
    val shake = remember { Animatable(0f) }
    val enter = remember { Animatable(0f) }

    // Only digits count toward the length check and are sent to login, so "0 (532) 123 45 67"
    // becomes "05321234567", which is 11 digits.
    val digits = phone.filter(Char::isDigit)
    // busy is part of this check, so a second submit while a request is running is rejected both
    // here and by the disabled button.
    val canSubmit = digits.length >= 10 && password.isNotEmpty() && !busy

    // Keyed on Unit, this plays the 420 ms entrance once, when the screen enters composition.
    LaunchedEffect(Unit) { enter.animateTo(1f, tween(420, easing = FastOutSlowInEasing)) }

    // submit is redefined on every recomposition, so it reads the current canSubmit, digits and
    // password rather than stale copies.
    fun submit() {
        if (!canSubmit) return
        busy = true
        error = null
        scope.launch {
            try {
                // Any exception thrown here lands in the catch below, so onSignedIn is reached
                // only on a normal return.
                Session.login(context, digits, password)
                // busy is cleared before navigating, so the button does not stay in its spinner
                // state if this screen remains shown.
                busy = false
                onSignedIn()
            } catch (e: Exception) {
                // A screen that left mid-request cancels it; that is no failed sign-in.
                if (e is CancellationException) throw e
                // When the exception carries no message, a fixed fallback text is shown instead of
                // an empty row.
                error = e.message ?: "Giriş yapılamadı."
                NewOrderAlarm.errorHaptic(context)
                // busy is cleared before the shake, so the button re-enables at once instead of
                // after the 300 ms animation.
                busy = false
                // Shake the form on failure.
                for (offset in listOf(0f, -8f, 8f, -4f, 0f)) {
                    // snapTo jumps without interpolation. Five 60 ms steps give a 300 ms jitter
                    // that ends at 0, so the card always settles back in place.
                    shake.snapTo(offset)
                    delay(60)
                }
            }
        }
    }

    // Brand mark pops in once.
    val (markScale, markAlpha) = rememberPopIn(0.6f)

    // The scroll comes before the padding, so the padding scrolls with the content. The
    // graphicsLayer comes last, so the fade and slide apply to everything inside.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Theme.canvas)
            .verticalScroll(rememberScrollState())
            .padding(24.dp)
            .graphicsLayer {
                // At enter = 0.5 the form is half transparent and 18 px below its final place. At
                // 1 it is opaque and in place.
                alpha = enter.value
                translationY = (1f - enter.value) * 36f
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(48.dp))

        Box(
            modifier = Modifier
                .size(84.dp)
                .popIn(markScale, markAlpha)
                .background(Theme.green, RoundedCornerShape(24.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.Inventory2, null, Modifier.size(40.dp), tint = Theme.amber)
        }
        Spacer(Modifier.height(24.dp))
        Text("Kurye Panel", color = Theme.ink, fontSize = 34.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(6.dp))
        Text(
            "Telefon numaran ve şifrenle giriş yap.",
            color = Theme.inkSecondary,
            style = MaterialTheme.typography.titleMedium,
        )

        Spacer(Modifier.height(28.dp))

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(shake.value.dp.roundToPx(), 0) }
                .background(Theme.surface, RoundedCornerShape(20.dp)),
        ) {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Phone, null, Modifier.size(22.dp), tint = Theme.green)
                Spacer(Modifier.size(14.dp))
                // ImeAction.Next with no keyboardActions leaves the keyboard's default focus move
                // to the password field.
                OutlinedTextField(
                    value = phone,
                    onValueChange = { phone = it },
                    placeholder = { Text("5XXXXXXXXX") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Phone,
                        imeAction = ImeAction.Next,
                    ),
                    colors = plainField(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { contentDescription = "Telefon numarası" },
                )
            }
            // The 52 dp inset equals 16 dp padding plus the 22 dp icon plus the 14 dp spacer, so
            // the line starts under the text fields rather than the icons.
            HorizontalDivider(
                color = Theme.hairline,
                modifier = Modifier.padding(start = 52.dp),
            )
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Lock, null, Modifier.size(22.dp), tint = Theme.green)
                Spacer(Modifier.size(14.dp))
                // The Go key calls submit, which silently returns when canSubmit is false, such as
                // with fewer than 10 digits.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    placeholder = { Text("Şifre") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Go,
                    ),
                    keyboardActions = KeyboardActions(onGo = { submit() }),
                    colors = plainField(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { contentDescription = "Şifre" },
                )
            }
        }

        // Copying the delegated error state into a local val lets the null check smart-cast it for
        // the Text below.
        val shownError = error
        if (shownError != null) {
            Spacer(Modifier.height(12.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Warning, null, Modifier.size(18.dp), tint = Theme.error)
                Spacer(Modifier.size(8.dp))
                Text(
                    shownError,
                    color = Theme.error,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium,
                )
            }
        }

        Spacer(Modifier.height(20.dp))

        // The enabled flag follows canSubmit, so the button greys out until 10 digits and a
        // password are entered, and again while busy.
        PrimaryButton(onClick = ::submit, enabled = canSubmit) {
            // While busy, a spinner replaces the label inside the same button, so the layout does
            // not jump.
            if (busy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = Color.White,
                    strokeWidth = 2.5.dp,
                )
            } else {
                Text("Giriş yap", fontWeight = FontWeight.Bold)
            }
        }

        Spacer(Modifier.height(24.dp))
        // This hint is plain text with no click action, so the screen offers no path other than
        // signing in.
        Text(
            "Hesabın yok mu? Hesapları dükkân yöneticisi panelden açar.",
            color = Theme.inkSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
