/*
 * Runs on the UI thread, posted by SpeedUpdater. It copies the new speed into MainActivity's
 * static speed and timing fields and shows it in the speed text view.
 */
package com.minevan.mywear2;

import android.widget.TextView;

import com.minevan.morsecodeengineerlite.R;

class SpeedUpdateTask implements Runnable {

  final SpeedUpdater speedUpdater;

  SpeedUpdateTask(SpeedUpdater speedUpdater) {
    this.speedUpdater = speedUpdater;
  }

  @Override public void run() {
    MainActivity.detectedSpeed = speedUpdater.speed;
    MainActivity.currentSpeed = speedUpdater.speed;
    // Dot length is 6000 / speed, truncated. For example, speed 20 gives 150/20*40 = 300.
    MainActivity.dotLength = (int)(150.0/speedUpdater.speed*40.0);
    MainActivity.dotMs = (int)(150.0/speedUpdater.speed*40.0);

    TextView speedTv = speedUpdater.mainActivity.findViewById(R.id.speedtextview);
    String speedText = String.valueOf(speedUpdater.speed);
    speedTv.setText(speedText);
  }
}
