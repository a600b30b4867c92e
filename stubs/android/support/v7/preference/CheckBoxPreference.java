// Stand-in for the support library's preference-v7 CheckBoxPreference, which no registry here
// serves: only the members that this app calls.
package android.support.v7.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

public class CheckBoxPreference {

  private CharSequence title;

  public CheckBoxPreference(Context context) {
    this(context, null);
  }

  public CheckBoxPreference(Context context, AttributeSet attrs) {
    this(context, attrs, android.R.attr.checkBoxPreferenceStyle);
  }

  public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr,
                            int defStyleRes) {
    TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.title},
        defStyleAttr, defStyleRes);
    title = a.getText(0);
    a.recycle();
  }

  /**
   * Shows the preference's title in the holder's android.R.id.title view.
   */
  public void onBindViewHolder(PreferenceViewHolder holder) {
    // This sets only the title, while the library version also binds summary, icon and checkbox.
    TextView titleView = (TextView) holder.findViewById(android.R.id.title);
    if (titleView != null) {
      titleView.setText(title);
    }
  }
}
