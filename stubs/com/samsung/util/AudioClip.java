/*
 * Stand-in for the handset's com.samsung.util.AudioClip, which no registry serves.
 * It has only the members GameState calls; it keeps no sound and plays nothing.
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
