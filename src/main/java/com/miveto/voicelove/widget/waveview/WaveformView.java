/*
 * Draws one stroked wave across the full width of the view. Each updateAmplitude call stores the
 * clamped level, moves the phase on and asks for a redraw, so one call both rescales the wave and
 * slides it along.
 */
package com.miveto.voicelove.widget.waveview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 录音音量波形：updateAmplitude 记下音量（0~1）并重绘，波幅随音量变化
 */
public class WaveformView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private float amplitude;
	private float phase;

	public WaveformView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
		paint.setColor(0xff5fb3f9);
	}

	public void updateAmplitude(float amplitude) {
		// Values outside the range are clamped, so 1.4 is stored as 1 and -0.3 as 0.
		this.amplitude = Math.min(1f, Math.max(0f, amplitude));
		// onDraw adds the phase inside the sine, so lowering it by 0.5 on each update moves the
		// crests toward the right.
		phase -= 0.5f;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		float mid = getHeight() / 2f;
		// The 0.02 floor keeps a faint ripple during silence. At level 1 the peaks reach the top
		// and bottom edges.
		float amp = Math.max(amplitude, 0.02f) * mid;
		path.reset();
		path.moveTo(0, mid);
		// When the width is 0 the loop never runs, so the division by w is never reached and only
		// the start point is drawn.
		for (int x = 1; x <= w; x++) {
			// 两端收窄的正弦波
			double t = (double) x / w;
			// sin(πt) is 0 at both ends and 1 in the middle. sin(6πt + phase) fits three full
			// cycles across the width.
			path.lineTo(x, mid + (float) (amp * Math.sin(Math.PI * t) * Math.sin(6 * Math.PI * t + phase)));
		}
		canvas.drawPath(path, paint);
	}
}
