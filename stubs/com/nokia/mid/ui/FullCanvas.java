/* Stand-in for the phone's own Nokia UI API (com.nokia.mid.ui.FullCanvas), which MicroEmulator does not serve:
 * a Canvas that takes the whole screen. */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
