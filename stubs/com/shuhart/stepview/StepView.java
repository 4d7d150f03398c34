/* Stand-in for com.shuhart.stepview (not served): a row of numbered steps with their labels; steps up to the
 * current one are filled, the rest outlined, and done() fills them all. */
package com.shuhart.stepview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class StepView extends View {
    public static final int ANIMATION_ALL = 2;

    private final List<String> steps = new ArrayList<>();
    private int currentStep = 0;
    private boolean done = false;
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final State state = new State();

    public StepView(Context context) {
        this(context, null);
    }

    public StepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        textPaint.setTextSize(11 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.DKGRAY);
        circlePaint.setStrokeWidth(2 * density);
    }

    public State getState() {
        return state;
    }

    /** Moves to the given step; the first step is 0. */
    public void go(int step, boolean animate) {
        if (step >= 0 && step < steps.size()) {
            currentStep = step;
            done = false;
            invalidate();
        }
    }

    /** Marks every step as passed. */
    public void done(boolean isDone) {
        done = isDone;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int height = resolveSize((int) (56 * density), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (steps.isEmpty()) return;
        float density = getResources().getDisplayMetrics().density;
        float radius = 10 * density;
        float slot = getWidth() / (float) steps.size();
        float cy = radius + 4 * density;
        for (int i = 0; i < steps.size(); i++) {
            float cx = slot * i + slot / 2;
            boolean passed = done || i <= currentStep;
            circlePaint.setColor(passed ? Color.rgb(46, 125, 50) : Color.GRAY);
            circlePaint.setStyle(passed ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(cx, cy, radius, circlePaint);
            canvas.drawText(steps.get(i), cx, cy + radius + 14 * density, textPaint);
        }
    }

    public class State {
        private final List<String> newSteps = new ArrayList<>();

        public State animationType(int animationType) {
            return this;
        }

        public State steps(List<String> labels) {
            newSteps.clear();
            newSteps.addAll(labels);
            return this;
        }

        public State animationDuration(int duration) {
            return this;
        }

        public void commit() {
            steps.clear();
            steps.addAll(newSteps);
            currentStep = 0;
            done = false;
            requestLayout();
            invalidate();
        }
    }
}
