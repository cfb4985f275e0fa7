/*
 * Stand-in for FullCanvas of the Nokia UI API, which no package registry serves: a Canvas that
 * takes the whole screen. MIDP 2.0's setFullScreenMode does that work.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
