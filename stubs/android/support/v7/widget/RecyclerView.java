// Stand-in for the support library's RecyclerView: a framework ListView whose adapter bridges
// RecyclerView.Adapter/ViewHolder to a framework ListAdapter.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class RecyclerView extends ListView {
	public static final int NO_POSITION = -1;

	public RecyclerView(Context context) {
		super(context);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/** A list view sizes itself by its layout params, not its rows: nothing to do. */
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	public void setLayoutManager(LayoutManager layout) {
		layout.list = this;
	}

	public void setAdapter(Adapter adapter) {
		super.setAdapter(adapter);
	}

	@Override
	public Adapter getAdapter() {
		return (Adapter) super.getAdapter();
	}

	public abstract static class LayoutManager {
		RecyclerView list;
	}

	public abstract static class ViewHolder {
		public final View itemView;
		int position = NO_POSITION;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}

		/** The row this holder was last bound to. */
		public final int getAdapterPosition() {
			return position;
		}
	}

	/** A framework ListAdapter: a holder is created once per row view (kept as its tag), then bound. */
	public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {
		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		@Override
		public int getCount() {
			return getItemCount();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Each row's id is its position, whereas the library's default is NO_ID.
			return position;
		}

		@Override
		@SuppressWarnings("unchecked")
		public View getView(int position, View convertView, ViewGroup parent) {
			VH holder;
			if (convertView == null) {
				holder = onCreateViewHolder(parent, getItemViewType(position));
				holder.itemView.setTag(holder);
			} else {
				holder = (VH) convertView.getTag();
			}
			holder.position = position;
			onBindViewHolder(holder, position);
			return holder.itemView;
		}
	}
}
