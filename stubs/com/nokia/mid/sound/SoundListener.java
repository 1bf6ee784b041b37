/* Stand-in for the phone's own Nokia sound API (com.nokia.mid.sound.SoundListener), which MicroEmulator does not serve. */
package com.nokia.mid.sound;

public interface SoundListener
{
	public void soundStateChanged(Sound sound, int event);
}
