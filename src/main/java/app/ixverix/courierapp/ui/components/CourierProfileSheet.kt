/*
 * Profile bottom sheet: the courier's name and phone, navigation app choice, the open-maps-on-depart
 * switch, the shop line switch with its PIN check, log out and account deletion. The actions are the
 * courierProfileSheet* functions beside this file.
 */
package app.ixverix.courierapp.ui.components

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.NavApp
import app.ixverix.qzq5fc8k0aryl3rahbv4d.data.Session
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.Card
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.OutlineButton
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.SectionLabel
import app.ixverix.qzq5fc8k0aryl3rahbv4d.ui.theme.Theme
import kotlinx.coroutines.launch

/**
 * Shows the sheet plus two dialogs, the PIN check and the delete confirmation. The dialogs are
 * composed beside the sheet, not inside it, and each is gated by its own flag. Each setting change
 * writes Session first and then the matching state, so the sheet shows the same values when it
 * next opens and reads Session again.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CourierProfileSheet(onDismiss: () -> Unit, onSignedOut: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // name and phone are read from the preferences on every recomposition and are not held in
    // state. A missing key gives an empty string, and formatPhone is then given that empty string.
    val prefs = Session.prefs(context)
    val name = prefs.getString(Session.KEY_NAME, "") ?: ""
    val phone = Session.formatPhone(prefs.getString(Session.KEY_PHONE, "") ?: "")

    // These states start from Session once, when the sheet enters composition. After that only the
    // sheet's own clicks update them, so a change made elsewhere while the sheet is open is not
    // picked up.
    val navApp = remember { mutableStateOf(Session.navApp(context)) }
    val openMaps = remember { mutableStateOf(Session.openMapsOnDepart(context)) }
    // deleting, confirmDelete and deleteError are passed as states to courierProfileSheetDelete.
    // pinText, shopLine, pinDialog, pinError and pinBusy are passed as states to
    // courierProfileSheetVerifyPin. This lets those functions write them after their suspending
    // work.
    val deleting = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val deleteError = remember { mutableStateOf<String?>(null) }
    val pinText = remember { mutableStateOf("") }
    val shopLine = remember { mutableStateOf(Session.shopLine(context)) }
    val pinDialog = remember { mutableStateOf(false) }
    val pinError = remember { mutableStateOf("") }
    // pinBusy is set to true in the tap handler before the coroutine starts. That disables Doğrula
    // and swaps its label for a spinner at once, so a second tap cannot start a second check.
    // Nothing in this file sets it back to false.
    val pinBusy = remember { mutableStateOf(false) }

    // The permission result is not read. The PIN dialog opens in the same tap whether or not
    // READ_PHONE_STATE is granted.
    val phonePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Theme.canvas) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp)
        ) {
            Text(name, color = Theme.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(phone, color = Theme.inkSecondary, style = MaterialTheme.typography.bodyMedium)

            Spacer(Modifier.height(20.dp))
            SectionLabel("Navigasyon uygulaması")
            Spacer(Modifier.height(8.dp))
            Card {
                Column(Modifier.padding(horizontal = 8.dp)) {
                    // Builds one row per NavApp entry, in declaration order, with a divider before
                    // every row but the first. A tap anywhere on a row stores that app and moves
                    // the selection to it.
                    NavApp.entries.forEachIndexed { i, app ->
                        if (i > 0) HorizontalDivider(color = Theme.hairline)
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    Session.setNavApp(context, app)
                                    navApp.value = app
                                }
                                .padding(horizontal = 8.dp, vertical = 14.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // onClick is null, so the radio button takes no clicks of its own and
                            // the row's clickable is the only handler. selected compares against
                            // the remembered state, not against Session.
                            RadioButton(
                                selected = navApp.value == app,
                                onClick = null,
                                colors = RadioButtonDefaults.colors(selectedColor = Theme.green)
                            )
                            Text(app.title, color = Theme.ink, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }

            Spacer(Modifier.height(20.dp))
            SectionLabel("Ayarlar")
            Spacer(Modifier.height(8.dp))
            Card {
                Column(Modifier.padding(horizontal = 16.dp)) {
                    // Writes the setting at once. OrderActionPanel and the depart dialog read
                    // Session.openMapsOnDepart when a depart succeeds, so the change applies to
                    // the next depart.
                    SwitchRow("Yola çıkınca yol tarifini aç", openMaps.value) {
                        Session.setOpenMapsOnDepart(context, it)
                        openMaps.value = it
                    }
                    HorizontalDivider(color = Theme.hairline)
                    // Turning the shop line off takes effect at once, with no PIN. Turning it on
                    // only opens the PIN dialog, after clearing any earlier PIN and error.
                    // shopLine is not set here, so the switch, which shows shopLine, stays off
                    // until courierProfileSheetVerifyPin changes it.
                    SwitchRow("Dükkan hattı", shopLine.value) { on ->
                        if (on) {
                            // The phone-state permission is requested only when it is missing, and
                            // the PIN dialog is opened in the same tap.
                            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
                                PackageManager.PERMISSION_GRANTED
                            ) {
                                phonePermission.launch(Manifest.permission.READ_PHONE_STATE)
                            }
                            pinText.value = ""
                            pinError.value = ""
                            pinDialog.value = true
                        } else {
                            Session.setShopLine(context, false)
                            shopLine.value = false
                        }
                    }
                }
            }

            Spacer(Modifier.height(24.dp))
            // Log out runs in this sheet's coroutine scope and is given onSignedOut. In the app's
            // navigation, that callback closes the sheet and signs the app out.
            OutlineButton(onClick = { scope.launch { courierProfileSheetLogout(context, onSignedOut) } }) {
                Text("Çıkış yap", fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(8.dp))
            // This button only opens the confirmation. Nothing is deleted until Sil is tapped in
            // that dialog.
            TextButton(onClick = { confirmDelete.value = true }, modifier = Modifier.fillMaxWidth()) {
                Text("Hesabı sil", color = Theme.error, fontWeight = FontWeight.SemiBold)
            }
            // deleteError is written by courierProfileSheetDelete and is shown whether or not the
            // confirmation dialog is open. A null value hides the line.
            deleteError.value?.let {
                Text(it, color = Theme.error, style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    // Dismissing the dialog or tapping Vazgeç only hides it and leaves shopLine untouched, so
    // cancelling keeps the switch off.
    if (pinDialog.value) {
        AlertDialog(
            onDismissRequest = { pinDialog.value = false },
            title = { Text("Dükkan hattı") },
            text = {
                Column {
                    // NumberPassword brings up a digit keyboard and PasswordVisualTransformation
                    // masks what is typed. The text lives only in pinText and is not written to
                    // Session here.
                    OutlinedTextField(
                        value = pinText.value,
                        onValueChange = { pinText.value = it },
                        label = { Text("PIN") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                    )
                    // An empty pinError means no error. Both the PIN and the error are cleared
                    // each time the switch is turned on.
                    if (pinError.value.isNotEmpty()) {
                        Spacer(Modifier.height(6.dp))
                        Text(pinError.value, color = Theme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        pinBusy.value = true
                        scope.launch {
                            // The states themselves are passed, not their values, so whatever the
                            // check's outcome is, it is written back through them by
                            // courierProfileSheetVerifyPin.
                            courierProfileSheetVerifyPin(context, pinText, shopLine, pinDialog, pinError, pinBusy)
                        }
                    },
                    enabled = !pinBusy.value && pinText.value.isNotEmpty()
                ) {
                    if (pinBusy.value) {
                        CircularProgressIndicator(Modifier.size(16.dp), color = Theme.green, strokeWidth = 2.dp)
                    } else {
                        Text("Doğrula", color = Theme.green, fontWeight = FontWeight.Bold)
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = { pinDialog.value = false }) { Text("Vazgeç", color = Theme.inkSecondary) }
            }
        )
    }

    // Dismissing the dialog or tapping Vazgeç only sets confirmDelete to false.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text("Hesabın silinsin mi?") },
            text = { Text("Hesabın ve oturumun kalıcı olarak silinir. Bu işlem geri alınamaz.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleting.value = true
                        scope.launch {
                            // deleting is set before the launch, so Sil is disabled and shows a
                            // spinner at once. The delete function receives onSignedOut and the
                            // three states, and any reset of deleting or closing of the dialog is
                            // left to it.
                            courierProfileSheetDelete(context, onSignedOut, deleting, confirmDelete, deleteError)
                        }
                    },
                    enabled = !deleting.value
                ) {
                    if (deleting.value) {
                        CircularProgressIndicator(Modifier.size(16.dp), color = Theme.error, strokeWidth = 2.dp)
                    } else {
                        Text("Sil", color = Theme.error, fontWeight = FontWeight.Bold)
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete.value = false }) { Text("Vazgeç", color = Theme.inkSecondary) }
            }
        )
    }
}

/** A label with a switch at the end. */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the label all the width the switch leaves, so a long label wraps
        // instead of pushing the switch out of the row.
        Text(label, color = Theme.ink, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        // The switch is controlled: it shows checked as passed in and only reports taps through
        // onChange. A caller that does not change its state, as the shop line does when turning
        // on, leaves the switch where it was.
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            colors = SwitchDefaults.colors(checkedTrackColor = Theme.green)
        )
    }
}
