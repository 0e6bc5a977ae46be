package com.nokia.mid.sound;

/**
 * Stand-in for the handset's tone API, which no registry serves: it keeps what it was given and
 * plays nothing.
 */
public class Sound {
	private byte[]	data;
	private int		type;
	private int		gain;
	private int		loops;

	public Sound(byte[] data, int type) {
		this.data = data;
		this.type = type;
	}

	public void setGain(int gain) {
		this.gain = gain;
	}

	public void play(int loops) {
		this.loops = loops;
	}

	public void stop() {
		loops = 0;
	}
}
