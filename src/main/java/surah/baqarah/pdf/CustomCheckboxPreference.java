/*
 * Extends the support-library checkbox preference and passes every constructor form straight to
 * the superclass. Only binding changes: after the standard bind, it finds the framework title view
 * in the row and turns off single-line mode.
 */
package surah.baqarah.pdf;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A CheckBoxPreference whose title may wrap over several lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

  public CustomCheckboxPreference(Context context) {
    super(context);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                  int defStyle) {
    super(context, attrs, defStyle);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs,
                                  int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  public final void onBindViewHolder(PreferenceViewHolder holder) {
    // The superclass binds the row first, so the title change is applied to the row it has set up.
    super.onBindViewHolder(holder);

    TextView titleView = (TextView) holder.findViewById(
        android.R.id.title);
    // A row layout without the framework title id gives null, and the row is left as bound.
    if (titleView != null) {
      titleView.setSingleLine(false);
    }
  }
}
