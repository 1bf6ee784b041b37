/* Stand-in for the phone's own Nokia UI API (com.nokia.mid.ui.DirectGraphics), which MicroEmulator does not serve:
 * MIDP 2.0 graphics have no alpha, so an ARGB colour sets its RGB part. */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics
{
	private Graphics graphics;
	DirectGraphics(Graphics graphics)
	{
		this.graphics = graphics;
	}
	public void setARGBColor(int argbColor)
	{
		graphics.setColor(argbColor & 0xFFFFFF);
	}
}
