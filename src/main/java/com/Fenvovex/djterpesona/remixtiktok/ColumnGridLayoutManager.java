/*
 * Grid layout manager that, when attached, may raise the column count so that columns on a wider
 * RecyclerView stay close to the width they would have at a reference width. If the view has not
 * been laid out yet, a one-shot global layout listener repeats the computation after layout.
 */
package com.Fenvovex.djterpesona.remixtiktok;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Holds the last value passed to setSpanCount.
	 */
	protected int spanCount;

	/**
	 * The constructor argument, which each recompute starts from.
	 */
	private final int defaultSpanCount;

	/**
	 * Weak so that the manager does not keep a detached view alive; it is cleared on detach.
	 */
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

	public ColumnGridLayoutManager(Context context, int spanCount) {

		super(context, spanCount);
		defaultSpanCount = spanCount;
	}

	/**
	 * Returns the default unless the view has a width and the device uses an adaptive layout.
	 * Example: reference width 1200 and default 3 give a 400 target; on an 1800-wide view, 3, 4
	 * and 5 columns give deltas 200, 50 and 40, and 6 gives delta 100, larger than the last, so 5
	 * is returned.
	 */
	protected final int computeSpanCount(int defaultColumnCount) {
		RecyclerView recycler = recyclerRef.get();
		int columnCount = defaultColumnCount;
		if (recycler != null) {
			// Zero width means the view is not laid out yet; the default is returned for now and
			// the listener sets the count later.
			if (recycler.getWidth() == 0) {
				recycler.getViewTreeObserver()
						.addOnGlobalLayoutListener(new SpanCountListener(recycler));
			} else {
				Context context = recycler.getContext();
				if (DeviceUtils.hasAdaptiveLayout(context)) {
					int recyclerWidth = recycler.getWidth();
					int referenceWidth =
							DeviceUtils.getReferenceWidth(context);
					int targetColumnWidth = referenceWidth / defaultColumnCount;
					int minDelta = Integer.MAX_VALUE;
					int lastDelta = Integer.MAX_VALUE;
					// try up to 9 column counts, picking the one whose width is closest to the target
					for (int i = 0; i < 9; i++) {
						int columns = defaultColumnCount + i;
						int columnWidth = recyclerWidth / columns;
						int delta = targetColumnWidth - columnWidth;
						if (delta < 0) {
							delta = -delta;
						}
						if (delta < minDelta) {
							columnCount = columns;
							minDelta = delta;
						} else if (delta > lastDelta) {
							return columnCount;
						}
						lastDelta = delta;
					}
				}
			}
		}
		return columnCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		recyclerRef = new WeakReference<>(recyclerView);
		setSpanCount(computeSpanCount(defaultSpanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	protected final class SpanCountListener
			implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public SpanCountListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		@SuppressWarnings("deprecation")
		public final void onGlobalLayout() {
			// Removing itself first makes the listener run only once; the older removal call is
			// used below JELLY_BEAN.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			GridLayoutManager layoutManager =
					(GridLayoutManager) this.recyclerView.getLayoutManager();
			layoutManager.setSpanCount(computeSpanCount(defaultSpanCount));
		}
	}
}
