/*
 * Runnable usable from any thread. It posts a SpeedUpdateTask carrying this fixed speed to the
 * activity's UI thread.
 */
package com.minevan.mywear2;

class SpeedUpdater implements Runnable {

	final int speed;
	final MainActivity mainActivity;


	SpeedUpdater(MainActivity mainActivity, int speed) {
		this.mainActivity = mainActivity;
		this.speed = speed;
	}

	@Override public void run() {
		mainActivity.runOnUiThread(new SpeedUpdateTask(this));
	}
}
