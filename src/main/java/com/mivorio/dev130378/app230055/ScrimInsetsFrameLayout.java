/*
 * Paints a drawable over the edges of a FrameLayout that system window insets cover, such as
 * behind a translucent status bar. The constructors read the drawable from XML. fitSystemWindows
 * stores the insets and turns drawing on only if a drawable exists. draw then paints four edge
 * bands on top of the children. The drawable's callback is tied to this view only while it is
 * attached.
 */
package com.mivorio.dev130378.app230055;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
	private Drawable scrimDrawable;
	private Rect systemInsets;
	/**
	 * Reused on every draw instead of allocating a new Rect for each band.
	 */
	private Rect scrimBounds = new Rect();
	private InsetsCallback insetsCallback;
	public interface InsetsCallback {
	}

	/**
	 * Inflation constructor; passes 0 as the default style.
	 */
	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	/**
	 * Reads insetForeground of the ScrimInsetsFrameLayout styleable. Drawing stays off until
	 * fitSystemWindows supplies insets.
	 */
	private void initAttributes(Context context, AttributeSet attrs, int style) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, style, 0);
		if (typedArray == null) {
			return;
		}
		scrimDrawable = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		typedArray.recycle();
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		// Children are drawn first so the bands lie over them.
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (systemInsets != null && scrimDrawable != null) {
			int sc = canvas.save();
			// Undoes the scroll offset so the bands stay at the visible edges while content
			// scrolls.
			canvas.translate(getScrollX(), getScrollY());

			// Top scrim
			scrimBounds.set(0, 0, width, systemInsets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Bottom scrim
			scrimBounds.set(0, height - systemInsets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Left scrim
			scrimBounds.set(0, systemInsets.top, systemInsets.left, height - systemInsets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Right scrim
			scrimBounds.set(width - systemInsets.right, systemInsets.top, width, height - systemInsets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Copies the insets so later changes by the caller do not move the bands.
		systemInsets = new Rect(insets);
		// Skip drawing when there is no scrim drawable
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		// Returning true consumes the insets, so child views do not also pad for them.
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// Lets an animated or changing drawable invalidate this view; the callback is cleared
			// on detach so the drawable does not keep referring to a view that is gone.
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}

	public void setOnInsetsCallback(InsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}
}
