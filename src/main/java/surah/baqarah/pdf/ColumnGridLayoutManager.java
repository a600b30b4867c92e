/*
 * Grid layout manager that, on large screens, raises the span count so columns stay near a target
 * width, and otherwise keeps the requested count. Attaching stores a weak reference to the
 * RecyclerView and recomputes spans. If the view has no width yet, a one-shot global layout
 * listener repeats this after layout. Detaching clears the reference, and every span change is
 * copied into columnCount.
 */
package surah.baqarah.pdf;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

  protected int columnCount;
  /**
   * Weak so a detached RecyclerView is not kept alive; it is empty until onAttachedToWindow.
   */
  protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

  public ColumnGridLayoutManager(final Context context, int columnCount) {
    super(context, columnCount);
  }

  /**
   * Falls back to columnCount when no view is attached, it is unmeasured, or the screen is not
   * large; otherwise tries columnCount to columnCount+8 spans.
   */
  protected final int computeSpanCount(final int columnCount) {

    RecyclerView recyclerView = recyclerViewRef.get();
    if (recyclerView == null) {
      return columnCount;
    }

    if (recyclerView.getWidth() == 0) {
      // After the layout pass is complete, recompute the span count
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
          new GlobalLayoutListener(recyclerView));
      return columnCount;
    }

    Context context = recyclerView.getContext();
    if (ScreenUtils.isLargeScreen(context)) {
      int bestSpan = columnCount;

      int containerWidth = recyclerView.getWidth();

      int idealColumnWidth = ScreenUtils.getScreenWidth(context) / columnCount;

      final int MaxIterations = 9;
      int prevDiff = 0;
      int minDiff = Integer.MAX_VALUE;
      // Example: screen width 1200 and columnCount 4 give ideal 300; container 1000 gives 4 spans
      // at 250 (diff 50, best), then 5 at 200 (diff 100), so the loop stops and returns 4.
      for (int i = 0; i < MaxIterations; i++) {
        int numSpans = columnCount + i;
        int columnWidth = containerWidth / numSpans;

        int diff = Math.abs(columnWidth - idealColumnWidth);
        if (diff < minDiff) {
          minDiff = diff;
          bestSpan = numSpans;
        } else if (diff > prevDiff) {
          // The difference is increasing, and has passed its minimum value.
          // So there's little point to continue
          break;
        }
        prevDiff = diff;
      }

      return bestSpan;
    } else {
      return columnCount;
    }
  }

  @Override
  public void onAttachedToWindow(RecyclerView view) {
    super.onAttachedToWindow(view);
    recyclerViewRef = new WeakReference<RecyclerView>(view);
    setSpanCount(computeSpanCount(columnCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    recyclerViewRef = new WeakReference<RecyclerView>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    // The next computeSpanCount call, including the deferred one, starts from the applied count.
    this.columnCount = spanCount;
  }

  protected final class GlobalLayoutListener
      implements ViewTreeObserver.OnGlobalLayoutListener {

    private RecyclerView recyclerView;

    public GlobalLayoutListener(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @Override
    public final void onGlobalLayout() {
      // Removes itself first so it fires once; below API 16 only the older method name exists.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }

      GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
      int spanCount = computeSpanCount(columnCount);
      gridLayoutManager.setSpanCount(spanCount);
    }
  }
}
