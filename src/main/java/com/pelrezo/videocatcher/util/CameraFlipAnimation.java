package com.pelrezo.videocatcher.util;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a 3D camera flip.
 */
public class CameraFlipAnimation extends Animation
{
	private final float		fromDegrees;
	private final float		toDegrees;
	private final float		pivotX;
	private final float		pivotY;
	private final ScaleMode	scaleMode;
	
	private Camera		camera;
	private float		scale;

	/**
	 * Constructor.  
	 * 
	 * @param scale 		Portion of the animation for the scale cycle.
	 * @param scaleMode 	{@link ScaleMode}.
	 */
	public CameraFlipAnimation(float fromDegrees, float toDegrees, float x, float y, float scale, ScaleMode scaleMode)
	{
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.pivotX = x;
		this.pivotY = y;
		
		// Values outside the open range (0, 1) fall back to 0.75, so both 0 and 1.0 become 0.75.
		this.scale = (scale <= 0 || scale >= 1) 			// Inappropriate value?,
				? 0.75f 									// default to 75%
				: scale;									// else use passed in value.
		
		this.scaleMode = (scaleMode == null) 				// Is no mode passed in?
				? ScaleMode.SCALE_CYCLE 					// then use a reasonable default.
				: scaleMode;								// Else, use the passed in value.
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.animation.Animation#initialize(int, int, int, int)
	 */
	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) 
	{
		super.initialize(width, height, parentWidth, parentHeight);
		
		// The camera is created here, so applyTransformation relies on initialize having run
		// first.
		camera = new Camera();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.animation.Animation#applyTransformation(float, android.view.animation.Transformation)
	 */
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) 
	{
		// Linear sweep, e.g. from 0 to 180 at time 0.5 gives 90 degrees.
		final float degrees = fromDegrees + ((toDegrees - fromDegrees) * interpolatedTime);
		final float x = pivotX;
		final float y = pivotY;
				
		final Camera camera = this.camera;
		final Matrix matrix = t.getMatrix();
		
		camera.save();
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();
		
		// Moving the pivot to the origin before the rotation and back after makes the flip turn
		// about (pivotX, pivotY) instead of the top-left corner.
		matrix.preTranslate(-x, -y);
		matrix.postTranslate(x, y);
		
		// The same factor is used on both axes about the same pivot, so the view keeps its aspect
		// ratio.
		matrix.preScale(
				scaleMode.apply(scale, interpolatedTime),
				scaleMode.apply(scale, interpolatedTime), x, y);
	}
}
