/*
 * Robolectric tests of two widgets: the span count ColumnGridLayoutManager sets on a RecyclerView
 * laid out twice as wide as the screen, with and without the large screen qualifier, and
 * CustomCheckboxPreference letting its title wrap when bound.
 */
package surah.baqarah.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

  /**
   * Lays a RecyclerView out at twice the screen width, idles the main looper so layout runs, and
   * returns the span count that the layout manager, built with 2, ends up with.
   */
  private int spansTwiceTheScreenWide() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    RecyclerView recyclerView = new RecyclerView(activity);
    ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
    recyclerView.setLayoutManager(layoutManager);
    int width = 2 * ScreenUtils.getScreenWidth(activity);
    activity.setContentView(recyclerView, new ViewGroup.LayoutParams(width, 400));
    shadowOf(Looper.getMainLooper()).idle();
    return layoutManager.getSpanCount();
  }

  @Test
  @Config(qualifiers = "large")
  public void onALargeScreenTheColumnsFollowTheWidth() {
    // On a large screen the doubled width doubles the 2 columns to 4.
    assertEquals(4, spansTwiceTheScreenWide());
  }

  @Test
  public void onANormalScreenTheColumnsStay() {
    assertEquals(2, spansTwiceTheScreenWide());
  }

  @Test
  public void theCheckboxTitleWraps() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    CustomCheckboxPreference preference = new CustomCheckboxPreference(activity,
        Robolectric.buildAttributeSet().addAttribute(android.R.attr.title, "A long title").build());
    LinearLayout item = new LinearLayout(activity);
    TextView title = new TextView(activity);
    title.setId(android.R.id.title);
    // The title starts single-line, so the check can see the binding turn that off.
    title.setSingleLine(true);
    item.addView(title);

    // The binding finds the title through android.R.id.title, the id set above.
    preference.onBindViewHolder(new PreferenceViewHolder(item));

    assertFalse(title.isSingleLine());
    assertEquals("A long title", title.getText().toString());
  }
}
