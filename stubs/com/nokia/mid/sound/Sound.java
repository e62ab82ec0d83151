/*
 * Stand-in for the phone's sound device, which is not rebuilt here. It only keeps whether the
 * clip plays: getState gives 0 from play until stop, and 1 otherwise. It makes no noise.
 */
package com.nokia.mid.sound;

public class Sound {

	private int state = 1;

	public Sound(byte[] data, int type) {
	}

	public void play(int loop) {
		state = 0;
	}

	public void stop() {
		state = 1;
	}

	public int getState() {
		return state;
	}
}
