/*
 * The handset's com.samsung.util.AudioClip, with only the members GameState calls.
 * It keeps no sound and plays nothing.
 */
package com.samsung.util;

public class AudioClip {

	public AudioClip(int type, byte[] data, int offset, int length) {
	}

	public void play(int loop, int volume) {
	}

	public void stop() {
	}
}
