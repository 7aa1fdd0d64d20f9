/*
 * Settings tab: theme choice through TuneTheme, the Prefs switches, crossfade, sleep timer and
 * crash-report opt-in, then the group card whose rows SettingsGroupContent renders from the state
 * holders owned here. The update feed is checked once when the screen opens.
 */
package id.zalvevo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.zalvevo.data.CrashReporter
import id.zalvevo.data.Prefs
import id.zalvevo.data.Updater
import id.zalvevo.player.PlayerController

/**
 * Each preference is mirrored in local state read from Prefs once. A change writes the local
 * state, which triggers recomposition, and Prefs, which keeps it. Changes made to Prefs elsewhere
 * while the screen is shown are not picked up.
 */
@Composable
fun SettingsScreen(controller: PlayerController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as a State holder because SettingsGroupContent receives it; state below reads the same
    // holder through a delegate.
    val stateHolder = controller.state.collectAsState()
    // These holders stay plain MutableState so SettingsGroupContent can read and set them. The
    // dialog for guestInfo is drawn at the end of this function.
    val guestInfo = remember { mutableStateOf(false) }
    val diagOpen = remember { mutableStateOf(false) }
    val updateStatus = remember { mutableStateOf("Memeriksa pembaruan…") }
    val updateInfo = remember { mutableStateOf<Updater.UpdateInfo?>(null) }
    val updateProgress = remember { mutableStateOf(-1) }
    // Keyed on Unit, so the check runs once each time the screen enters composition. On failure
    // only the status text changes and updateInfo stays null.
    LaunchedEffect(Unit) {
        runCatching { Updater.check(ctx) }
            .onSuccess { updateInfo.value = it; updateStatus.value = if (it.isNewer) "Versi baru tersedia" else "Sudah versi terbaru" }
            .onFailure { updateStatus.value = "Gagal memeriksa pembaruan" }
    }
    var pure by remember { mutableStateOf(Prefs.pureMode) }
    var aac by remember { mutableStateOf(Prefs.preferAac) }
    var badge by remember { mutableStateOf(Prefs.showBadge) }
    var crossfade by remember { mutableStateOf(Prefs.crossfadeSec) }
    var optIn by remember { mutableStateOf(Prefs.crashReportOptIn) }
    val state by stateHolder

    Column(Modifier.fillMaxSize().background(bg).verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("Pengaturan", color = textHi, fontSize = 30.sp, fontWeight = FontWeight.Bold, fontFamily = titleFont)
        SectionTitle("Tema")
        ThemeKind.entries.forEach { k ->
            Row(Modifier.fillMaxWidth().clickable { TuneTheme.set(k) }.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(k.label, color = textHi, fontSize = 16.sp)
                    Text(k.desc, color = textLo, fontSize = 13.sp)
                }
                TuneChip(if (TuneTheme.kind == k) "Dipakai" else "Pilih", TuneTheme.kind == k) { TuneTheme.set(k) }
            }
        }
        SectionTitle("Pemutaran")
        SwitchRow("Mode murni", "Tanpa efek dan normalisasi", pure) { pure = it; Prefs.pureMode = it }
        SwitchRow("Utamakan AAC", "Pilih format AAC bila ada", aac) { aac = it; Prefs.preferAac = it }
        SwitchRow("Tampilkan lencana format", "Di layar pemutar", badge) { badge = it; Prefs.showBadge = it }
        Text("Crossfade", color = textHi, fontSize = 16.sp, modifier = Modifier.padding(top = 8.dp))
        Row(Modifier.padding(vertical = 8.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chip equal to the stored value is marked. A stored value other than 0, 3, 6 or
            // 10 marks none. 0 is labelled "Mati".
            listOf(0, 3, 6, 10).forEach { s -> TuneChip(if (s == 0) "Mati" else "$s dtk", crossfade == s) { crossfade = s; Prefs.crossfadeSec = s } }
        }
        Text("Timer tidur", color = textHi, fontSize = 16.sp, modifier = Modifier.padding(top = 8.dp))
        Row(Modifier.padding(vertical = 8.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // These chips are never shown as selected. A tap passes the minutes to setSleepTimer,
            // with 0 under the "Mati" label.
            listOf(0, 15, 30, 60).forEach { m -> TuneChip(if (m == 0) "Mati" else "$m mnt", false) { controller.setSleepTimer(m) } }
        }
        // Shown only while sleepEndsAtMs is positive; the "HH:mm" pattern gives a 24-hour time
        // such as 23:05.
        if (state.sleepEndsAtMs > 0) {
            Text("Berhenti pukul " + android.text.format.DateFormat.format("HH:mm", state.sleepEndsAtMs), color = textLo, fontSize = 13.sp)
        }
        // The start value comes from Prefs.crashReportOptIn, but changes go through
        // CrashReporter.setOptIn with the context rather than a direct Prefs write.
        SwitchRow("Kirim laporan crash", "Laporan otomatis lewat Sentry", optIn) { optIn = it; CrashReporter.setOptIn(ctx, it) }
        SectionTitle("Lainnya")
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(cardBg)) {
            // SettingsGroupContent yields a function of the column scope; passing this places its
            // rows inside the rounded card.
            SettingsGroupContent(guestInfo, diagOpen, controller, stateHolder, updateStatus, updateInfo, updateProgress, ctx, scope)(this)
        }
    }
    // Both the OK button and dismissing clear guestInfo, and clearing it is what removes the
    // dialog.
    if (guestInfo.value) {
        AlertDialog(
            onDismissRequest = { guestInfo.value = false },
            confirmButton = { TextButton(onClick = { guestInfo.value = false }) { Text("OK") } },
            title = { Text("Mode guest") },
            text = { Text("Zalvevo dipakai tanpa login; koleksi disimpan di perangkat ini.") },
        )
    }
}

@Composable
private fun SwitchRow(title: String, desc: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = textHi, fontSize = 16.sp)
            Text(desc, color = textLo, fontSize = 13.sp)
        }
        // Only the switch reacts to taps; the row around it has no click handler.
        Switch(checked, onChange)
    }
}
