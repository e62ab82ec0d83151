/*
 * Stand-in for the phone's full-screen canvas, which no package registry serves: a Canvas that
 * takes the whole screen, with no soft-key labels of its own. MainCanvas extends it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
