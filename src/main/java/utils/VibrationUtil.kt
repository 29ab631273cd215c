/*
 * Plays the timing pattern once, since repeat index -1 means no repeat; without a Vibrator service
 * nothing happens.
 */
package utils

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

object VibrationUtil {
    fun vibrate(context: Context, pattern: LongArray) {
        (context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)?.vibrate(VibrationEffect.createWaveform(pattern, -1))
    }
}
