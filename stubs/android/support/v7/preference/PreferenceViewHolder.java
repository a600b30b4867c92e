// Stand-in for the support library's preference-v7 PreferenceViewHolder, which no registry here
// serves: only the members that this app calls.
package android.support.v7.preference;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PreferenceViewHolder extends RecyclerView.ViewHolder {

  public PreferenceViewHolder(View itemView) {
    super(itemView);
  }

  public View findViewById(int id) {
    // Uncached, unlike the library's holder.
    return itemView.findViewById(id);
  }
}
