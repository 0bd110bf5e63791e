/*
 * An avatar cropper. One ImageView draws the bitmap through a shared Matrix that drag and pinch
 * gestures edit, under a dimmed overlay with a centred square frame. Setting a bitmap fits it so
 * that it covers the frame, and onSizeChanged fits it again once the real size is known. clip()
 * renders the image view at view size and cuts out the frame's pixels, so the result matches what
 * shows inside the frame.
 */
package com.miveto.voicelove.widget.zhyclippic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * 裁剪头像：可拖动、双指缩放的图片，上面盖一个居中的正方形框；clip() 返回框内的图
 */
public class ClipImageLayout extends RelativeLayout {

	private final ImageView image;
	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaler;
	private final Paint paint = new Paint();
	/**
	 * A 20dp margin in pixels, which frame() keeps between the square and the view's shorter
	 * edges.
	 */
	private final int pad;
	private Bitmap bitmap;
	/**
	 * True from a single-finger down until a second finger lands. Moves only pan the image while
	 * it is true.
	 */
	private boolean dragging;
	private float lastX, lastY;

	public ClipImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		pad = (int) (20 * context.getResources().getDisplayMetrics().density);
		image = new ImageView(context);
		image.setScaleType(ImageView.ScaleType.MATRIX);
		addView(image, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		setWillNotDraw(false);
		scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Scaling about the fingers' focus point keeps the spot under them still, and each
				// factor multiplies the current matrix.
				matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(),
						detector.getFocusY());
				image.setImageMatrix(matrix);
				return true;
			}
		});
	}

	public void setZoomImageViewImageBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		image.setImageBitmap(bitmap);
		// Before layout the width is 0 and fit() does nothing. onSizeChanged repeats the fit
		// later.
		fit();
	}

	/** 框内的图片 */
	public Bitmap clip() {
		// Only the image child is drawn into this bitmap, so the dim overlay and the outline do
		// not appear in the result.
		Bitmap all = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		image.draw(new Canvas(all));
		Rect f = frame();
		return Bitmap.createBitmap(all, f.left, f.top, f.width(), f.height());
	}

	private Rect frame() {
		// On a 1080x1920 view at density 3, pad is 60, so side is 960, left is 60 and top is 480.
		int side = Math.min(getWidth(), getHeight()) - 2 * pad;
		int left = (getWidth() - side) / 2, top = (getHeight() - side) / 2;
		return new Rect(left, top, left + side, top + side);
	}

	/** 让图片刚好盖住框并居中 */
	private void fit() {
		if (bitmap == null || getWidth() == 0)
			return;
		float side = frame().width();
		// Taking the larger ratio makes the shorter bitmap side equal the frame side. A 64x128
		// bitmap in a 960 frame scales by 15 to 960x1920 and covers the frame.
		float scale = Math.max(side / bitmap.getWidth(), side / bitmap.getHeight());
		matrix.setScale(scale, scale);
		// This centres the scaled bitmap in the view, which also centres it on the frame because
		// the frame is centred.
		matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2, (getHeight() - bitmap.getHeight() * scale) / 2);
		image.setImageMatrix(matrix);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// The scale detector sees every event first and changes the matrix itself in onScale.
		scaler.onTouchEvent(e);
		int action = e.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN)
			dragging = true;
		else if (action == MotionEvent.ACTION_POINTER_DOWN)
			dragging = false; // 双指缩放后直到下次按下前不再拖动
		else if (action == MotionEvent.ACTION_MOVE && dragging) {
			// The offset is measured from the previous event. lastX and lastY are updated on every
			// event, including the down, so the first move starts from the touch point.
			matrix.postTranslate(e.getX() - lastX, e.getY() - lastY);
			image.setImageMatrix(matrix);
		}
		lastX = e.getX();
		lastY = e.getY();
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The children are drawn first. Then four dark strips fill everything around the frame,
		// and a white outline is drawn on its edge.
		super.dispatchDraw(canvas);
		Rect f = frame();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xaa000000);
		canvas.drawRect(0, 0, getWidth(), f.top, paint);
		canvas.drawRect(0, f.bottom, getWidth(), getHeight(), paint);
		canvas.drawRect(0, f.top, f.left, f.bottom, paint);
		canvas.drawRect(f.right, f.top, getWidth(), f.bottom, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.WHITE);
		canvas.drawRect(f, paint);
	}
}
