// Stand-in for the support library's LinearLayoutManager: positions are read from and set on the
// framework ListView (RecyclerView stand-in) it is attached to.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
	public LinearLayoutManager(Context context) {
	}

	public int findFirstCompletelyVisibleItemPosition() {
		if (list == null) return RecyclerView.NO_POSITION;
		int bottom = list.getHeight() - list.getPaddingBottom();
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			if (child.getTop() >= list.getPaddingTop() && child.getBottom() <= bottom) {
				return list.getFirstVisiblePosition() + i;
			}
		}
		return RecyclerView.NO_POSITION;
	}

	public void scrollToPosition(int position) {
		if (list != null) list.setSelection(position);
	}
}
