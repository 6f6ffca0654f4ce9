/*
 * Sets up GL rendering with the custom context factory, config chooser and renderer, and turns
 * touch events into native touch calls for up to two tracked fingers. Between events, the primary
 * and secondary pointer ids are kept in static fields. Each native call carries a pointer id, a
 * phase (0 down, 1 up, 2 move) and the pointer's coordinates.
 */
package com.brivarix.dw;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

final class DrainworksSurfaceView extends GLSurfaceView {
	static String logTag = "DWJNIView";
	public static DrainworksActivity activity = null;

	public DrainworksSurfaceView(Context context) {
		super(context);

		// The factory and chooser must be set before setRenderer, which starts the render thread.
		setEGLContextFactory(new ContextFactory());
		setEGLConfigChooser(new ConfigChooser());
		setRenderer(new DrainworksRenderer());
	}

	/**
	 * -1 marks an empty slot.
	 */
	private static int primaryPointerId = -1;
	private static int secondaryPointerId = -1;

	@Override
	public final boolean onTouchEvent(MotionEvent e) {
		int action = e.getAction();

		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// ACTION_DOWN starts a gesture, so pointer 0 becomes primary.
			primaryPointerId = e.getPointerId(0);
			DrainworksJNILib.touch(primaryPointerId, 0,
					e.getX(e.findPointerIndex(primaryPointerId)),
					e.getY(e.findPointerIndex(primaryPointerId))
					);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A new finger is taken only when a slot is free, and it goes to the secondary slot;
			// the primary's down is sent again before it. Once both slots are held, further
			// fingers are ignored.
			if ((primaryPointerId == -1) || (secondaryPointerId == -1)) {
				if (primaryPointerId != -1) {
					DrainworksJNILib.touch(primaryPointerId, 0,
							e.getX(e.findPointerIndex(primaryPointerId)),
							e.getY(e.findPointerIndex(primaryPointerId))
							);
				}
				// The pointer index is packed into the action bits; an action of 0x0105 gives
				// index 1.
				int index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				secondaryPointerId = e.getPointerId(index);
				DrainworksJNILib.touch(secondaryPointerId, 0,
						e.getX(index),
						e.getY(index)
						);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (primaryPointerId != -1) {
				// Up and cancel report the lifted pointer's view coordinates, like down and move.
				DrainworksJNILib.touch(primaryPointerId, 1,
						e.getX(),
						e.getY()
						);
			}
			primaryPointerId = -1;
			break;
		case MotionEvent.ACTION_CANCEL:
			if (primaryPointerId != -1) {
				DrainworksJNILib.touch(primaryPointerId, 1,
						e.getX(e.findPointerIndex(primaryPointerId)),
						e.getY(e.findPointerIndex(primaryPointerId))
						);
			}
			if (secondaryPointerId != -1) {
				DrainworksJNILib.touch(secondaryPointerId, 1,
						e.getX(e.findPointerIndex(secondaryPointerId)),
						e.getY(e.findPointerIndex(secondaryPointerId))
						);
			}
			primaryPointerId = -1;
			secondaryPointerId = -1;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			int index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			// When the primary lifts, the secondary is promoted, so later moves still reach native
			// code under its own id.
			if (e.getPointerId(index) == primaryPointerId) {
				DrainworksJNILib.touch(primaryPointerId, 1,
						e.getX(index),
						e.getY(index)
						);
				primaryPointerId = secondaryPointerId;
				secondaryPointerId = -1;
			} else if (e.getPointerId(index) == secondaryPointerId) {
				DrainworksJNILib.touch(secondaryPointerId, 1,
						e.getX(index),
						e.getY(index)
						);
				secondaryPointerId = -1;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// One move event can carry several pointers; only the two tracked ids are reported,
			// each with its own coordinates.
			for (int i = 0; i < e.getPointerCount(); ++i) {
				int id = e.getPointerId(i);
				if (id == primaryPointerId) {
					DrainworksJNILib.touch(primaryPointerId, 2, e.getX(i), e.getY(i));
				}
				else if (id == secondaryPointerId) {
					DrainworksJNILib.touch(secondaryPointerId, 2, e.getX(i), e.getY(i));
				}
			}
			break;
		}
		// Every event is consumed, so the view keeps receiving the rest of the gesture.
		return true;
	}
}
