/*
 * A Gallery that shrinks and fades each child by its distance from the horizontal center, using
 * static transformations that all three constructors enable.
 */
package cn.zenrevik.radioplayer;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

public class FunnyGallery extends Gallery {

	private static final boolean DEBUG = App.DEBUG;
	private static final String TAG = "FunnyGallery";

	private static final float MIN_ALPHA = 0.1f;
	private static final float MIN_SCALE = 0.5f;

	public FunnyGallery(Context context) {
		super(context);
		setStaticTransformationsEnabled(true);
	}

	public FunnyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
	}

	public FunnyGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setStaticTransformationsEnabled(true);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		boolean hasChildStaticTransformation = false;
		// pmid is half the gallery width; space is the gap from the center to the child's nearer
		// edge, measured only for children lying wholly on one side.
		int pmid = (getWidth() >> 1);
		float space = 0;
		if (child.getRight() >= 0 && child.getRight() < pmid) {
			space = pmid - child.getRight();
		} else if (child.getLeft() > pmid && child.getLeft() <= getWidth()) {
			space = child.getLeft() - pmid;
		}
		if (space != 0) {
			hasChildStaticTransformation = true;
			// Scale and alpha fall linearly toward their minimums as the gap grows; with width 400
			// and a right edge at 100, factor is 0.5, scale 0.75 and alpha 0.55.
			float factor = space / pmid;
			float scale = MIN_SCALE + (1 - factor) * (1 - MIN_SCALE);
			float alpha = MIN_ALPHA + (1 - factor) * (1 - MIN_ALPHA);
			t.setTransformationType(Transformation.TYPE_MATRIX);
			Matrix matrix = t.getMatrix();
			matrix.setScale(scale, scale, child.getWidth() >> 1,
					child.getHeight() >> 1);
			t.setAlpha(alpha);
		} 
		else 
		{
			hasChildStaticTransformation = super
					.getChildStaticTransformation(child, t);
		}
		return hasChildStaticTransformation;
	}
}
