/* Stand-in for the phone's own Nokia sound API (com.nokia.mid.sound.Sound), which MicroEmulator does not serve:
 * it takes the clip and plays nothing. */
package com.nokia.mid.sound;

public class Sound
{
	public static final int SOUND_STOPPED = 1;
	public Sound(byte[] data, int type)
	{}
	public void setSoundListener(SoundListener listener)
	{}
	/**
	 * Plays nothing in this stub, unlike Nokia's Sound, which plays the clip.
	 */
	public void play(int loop)
	{}
	public void stop()
	{}
}
