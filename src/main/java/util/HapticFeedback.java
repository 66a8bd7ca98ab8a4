/*
 * The click sound and the vibration that the controls give when the user turns them on.
 */
package util;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

public class HapticFeedback {
  private final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 50);
  private final Vibrator vibrator;

  public HapticFeedback(Context context) {
    vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
  }

  public void playClick() {
    toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 30);
  }

  public void vibrate(long ms) {
    vibrator.vibrate(ms);
  }

  public void release() {
    toneGenerator.release();
  }
}
