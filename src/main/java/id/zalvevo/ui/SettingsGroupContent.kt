/*
 * Renders the settings group's rows: guest mode, an expandable diagnosis panel, the app-update
 * flow and an about row. The class gets its state holders from the caller and reads and writes
 * them through property delegates. Taps here therefore change state the caller owns, and reads
 * inside invoke make Compose recompose when those values change. The diagnosis panel gathers text
 * from PlayerController, CrashLog, CrashReporter and InnerTube. The update section drives Updater
 * through the supplied coroutine scope and reports back through updateStatus and updateProgress.
 */
package id.zalvevo.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MonitorHeart
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.zalvevo.data.CrashLog
import id.zalvevo.data.CrashReporter
import id.zalvevo.data.InnerTube
import id.zalvevo.data.Updater
import id.zalvevo.player.PlayerController
import id.zalvevo.player.PlayerUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Isi grup Pengaturan: mode guest, diagnosis, perbarui aplikasi, tentang. */
internal class SettingsGroupContent(
        guestInfoState: MutableState<Boolean>,
        diagOpenState: MutableState<Boolean>,
        private val controller: PlayerController,
        stateHolder: State<PlayerUiState>,
        updateStatusState: MutableState<String>,
        updateInfoState: MutableState<Updater.UpdateInfo?>,
        updateProgressState: MutableState<Int>,
        private val updateContext: Context,
        private val updateScope: CoroutineScope,
) {
  /**
   * Assignments through these delegates write the caller's MutableState, so flags such as
   * guestInfo and diagOpen live in the caller's holders, not in this object.
   */
  private var guestInfo by guestInfoState
  private var diagOpen by diagOpenState
  private val state by stateHolder
  private var updateStatus by updateStatusState
  /**
   * Read-only here: this class only reacts to the update info and never replaces it, while
   * updateStatus and updateProgress below are written by the update flow.
   */
  private val updateInfo by updateInfoState
  private var updateProgress by updateProgressState

  /**
   * Emits the rows in a fixed order (guest, diagnosis, update, about), with GroupDivider between
   * each pair; it must be called from a composable context.
   */
  @Composable
  operator fun invoke(groupCard: ColumnScope) {
    // Guest
    Box(Modifier.clickable { guestInfo = true }) {
      // Tapping only sets guestInfo to true; nothing in this class resets it.
      SettingValueRow(Icons.Filled.Person, "Mode guest", "Tanpa login", true)
    }

    GroupDivider()

    // Diagnosis (diperluas di tempat, tanpa navigasi)
    Box(Modifier.clickable { diagOpen = !diagOpen }) {
      SettingValueRow(Icons.Filled.MonitorHeart, "Diagnosis", "Versi 1.0.7", true)
    }
    // The panel is composed only while diagOpen is true, so the remembered diagnosis text and test
    // status below are discarded when it closes and rebuilt when it reopens.
    if (diagOpen) {
      Column(Modifier.padding(start = 62.dp, end = 16.dp, bottom = 14.dp)) {
        // Position comes from the controller's own flow rather than the state snapshot, and
        // collecting it here recomposes the panel as playback advances.
        val pos by controller.positionMs.collectAsState()
        Text(
                "State: " +
                        state.playbackState +
                        " • playWhenReady: " +
                        state.playWhenReady +
                        " • volume: " +
                        state.volume,
                color = textLo,
                style = MaterialTheme.typography.bodySmall
        )
        Text(
                "Posisi: " +
                        fmtTime(pos) +
                        " / " +
                        fmtTime(state.durationMs) +
                        " • buffered: " +
                        fmtTime(state.bufferedMs),
                color = textLo,
                style = MaterialTheme.typography.bodySmall
        )
        // The format line appears only when the current state carries a format.
        state.format?.let { f ->
          Text(
                  "Format diputar: " + f.clientName + " itag " + f.itag + " " + f.badge,
                  color = textLo,
                  style = MaterialTheme.typography.bodySmall
          )
        }
        val ctx = LocalContext.current
        // remember takes one snapshot of the crash log per opening of the panel, so the displayed
        // text, the copy action and the share action all use the same string even if the log
        // changes meanwhile.
        val diagText = remember { CrashLog.diagnosisText(ctx) }
        Spacer(Modifier.height(10.dp))
        Text("Crash & breadcrumb terakhir", color = textHi, fontWeight = FontWeight.SemiBold)
        Text(diagText, color = textLo, style = MaterialTheme.typography.bodySmall)
        Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(9.dp)) {
          val clipboard = LocalClipboardManager.current
          TuneChip("Salin diagnosis", false, onClick = { clipboard.setText(AnnotatedString(diagText)) })
          // ACTION_SEND with type text/plain, wrapped in a chooser, lets the user pick any app
          // that accepts plain text for the diagnosis.
          TuneChip(
                  "Bagikan",
                  false,
                  onClick = {
                    val send =
                            Intent(Intent.ACTION_SEND).apply {
                              type = "text/plain"
                              putExtra(Intent.EXTRA_TEXT, diagText)
                            }
                    ctx.startActivity(Intent.createChooser(send, "Kirim diagnosis Zalvevo"))
                  }
          )
        }
        // Uji pipeline Sentry — laporan buatan yang memastikan crash bisa tiba.
        var sentryStatus by remember { mutableStateOf("") }
        Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(9.dp)) {
          TuneChip(
                  "Kirim laporan tes",
                  false,
                  onClick = { sentryStatus = CrashReporter.sendTest(ctx) }
          )
        }
        // The test result from CrashReporter.sendTest is kept in local remembered state, and an
        // empty or blank result shows no line at all.
        if (sentryStatus.isNotBlank()) {
          Text(
                  sentryStatus,
                  color = textLo,
                  style = MaterialTheme.typography.bodySmall,
                  modifier = Modifier.padding(top = 6.dp)
          )
        }
        // Lagu berhenti saat layar mati => bukan crash, tapi di-"kill" sistem.
        Spacer(Modifier.height(10.dp))
        Text(
                "Agar lagu lanjut saat layar mati",
                color = textHi,
                fontWeight = FontWeight.SemiBold
        )
        Text(
                "HyperOS bisa membunuh Zalvevo di latar. Kunci Zalvevo di recent apps (tekan " +
                        "lama kartu aplikasi, pilih kunci/gembok), lalu set baterai Zalvevo ke " +
                        "\"Tidak dibatasi\" lewat tombol di bawah.",
                color = textLo,
                style = MaterialTheme.typography.bodySmall
        )
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(9.dp)) {
          TuneChip(
                  "Pengaturan baterai",
                  false,
                  onClick = {
                    runCatching {
                              // Tries the battery-optimization settings screen first. If starting
                              // it throws, the fallback opens this app's details page through a
                              // package: URI, and a failure there is swallowed by the inner
                              // runCatching, so the tap then does nothing.
                              ctx.startActivity(
                                      Intent(
                                              Settings
                                                      .ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
                                      )
                              )
                            }
                            .onFailure {
                              runCatching {
                                ctx.startActivity(
                                        Intent(
                                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                Uri.parse("package:" + ctx.packageName)
                                        )
                                )
                              }
                            }
                  }
          )
        }
        // Evaluated on each composition of the panel, so it shows the reporter's state at that
        // moment.
        Text(
                "Sentry: " +
                        if (CrashReporter.isActive) "aktif" else "belum aktif",
                color = textLo,
                style = MaterialTheme.typography.bodySmall
        )
        // Each entry of the last stream diagnostics becomes its own text line; when there are
        // none, the heading and spacer are skipped too.
        val diag = InnerTube.lastDiagnostics
        if (diag.isNotEmpty()) {
          Spacer(Modifier.height(10.dp))
          Text("Diagnosis stream terakhir", color = textHi, fontWeight = FontWeight.SemiBold)
          diag.forEach { line ->
            Text(line, color = textLo, style = MaterialTheme.typography.bodySmall)
          }
        }
      }
    }

    GroupDivider()

    // Perbarui aplikasi
    Column(Modifier.padding(horizontal = 16.dp, vertical = 13.dp)) {
      // The update section uses the context given to the constructor, not LocalContext, for the
      // install check, the permission intent and the download.
      val ctx = updateContext
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Icon(Icons.Filled.SystemUpdate, null, Modifier.size(22.dp), tint = textLo)
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
          Text("Perbarui aplikasi", color = textHi, fontSize = 16.sp, fontWeight = FontWeight.Medium)
          Text(updateStatus, color = textLo, fontSize = 13.sp)
        }
        Text("Versi 1.0.7", color = textLo, fontSize = 14.sp)
      }
      // Nothing below the header row is shown unless update info exists and reports a newer
      // version.
      updateInfo?.takeIf { it.isNewer }?.let { info ->
        if (info.notes.isNotBlank()) {
          // Release notes are shown only when they contain non-blank text.
          Text(info.notes, color = textLo, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
        }
        // updateProgress doubles as the mode switch. A value in 0..100 means a download is running
        // and shows the bar; for example, 42 fills 0.42 of the width and reads "Mengunduh… 42%".
        // Any value outside that range shows the update button instead.
        if (updateProgress in 0..100) {
          LinearProgressIndicator(
                  progress = { updateProgress / 100f },
                  modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                  color = accent
          )
          Text(
                  "Mengunduh… $updateProgress%",
                  color = textLo,
                  fontSize = 13.sp,
                  modifier = Modifier.padding(top = 6.dp)
          )
        } else {
          Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.Top) {
            TuneChip(
                    "Perbarui ke ${info.versionName}",
                    true,
                    onClick = {
                      if (!Updater.canInstall(ctx)) {
                        // Without install permission, the status asks the user to grant it and the
                        // system permission screen is opened. A failure to start that screen is
                        // ignored, and no download begins on this tap.
                        updateStatus = "Izinkan Zalvevo menginstall aplikasi, lalu kembali"
                        runCatching { ctx.startActivity(Updater.installPermissionIntent(ctx)) }
                      } else {
                        // Setting 0 before launching switches the section to the progress bar at
                        // once, which removes the button so another tap cannot start a second
                        // download.
                        updateProgress = 0
                        updateScope.launch {
                          // The download runs in updateScope; its progress callback feeds
                          // updateProgress and its message callback replaces updateStatus, which
                          // the header row displays.
                          Updater.download(ctx, info, { p -> updateProgress = p }, { m ->
                            updateStatus = m
                          })
                        }
                      }
                    }
            )
          }
        }
      }
    }

    GroupDivider()

    // The last row, so no divider follows it, and unlike the guest and diagnosis rows it has no
    // click handler.
    SettingValueRow(Icons.Filled.Info, "Tentang Zalvevo", "Versi 1.0.7")
  }
}
