/*
 * The new-order alarm: the device's default alarm sound in a loop plus a repeating vibration until
 * stop(), and a short error buzz for failed actions.
 */
package app.ixverix.qzq5fc8k0aryl3rahbv4d.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.VibrationEffect
import android.os.Vibrator

object NewOrderAlarm {
    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null

    /** Çalıyorsa bir şey değişmez. */
    fun start(context: Context) {
        if (player != null || vibrator != null) return
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val mp = MediaPlayer()
        try {
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            mp.setDataSource(context, uri)
            mp.isLooping = true
            mp.prepare()
            mp.start()
            player = mp
        } catch (e: Exception) {
            // Ses çalınamasa da titreşim sürer.
            mp.release()
        }
        vibrator = context.getSystemService(Vibrator::class.java)?.also {
            it.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 600, 400), 0))
        }
    }

    fun stop() {
        player?.let {
            it.stop()
            it.release()
        }
        player = null
        vibrator?.cancel()
        vibrator = null
    }

    /** Hatalı işlemde kısa bir titreşim. */
    fun errorHaptic(context: Context) {
        context.getSystemService(Vibrator::class.java)
            ?.vibrate(VibrationEffect.createOneShot(70, VibrationEffect.DEFAULT_AMPLITUDE))
    }
}
