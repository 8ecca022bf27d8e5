/*
 * Shows the news titles and dates as a menu list and keeps it in step with the content pager. The
 * adapter holds no data of its own: each call reads the news and read markers from the host
 * MainActivity, so redrawing with invalidateViews is enough to show changed markers. A tap stores
 * the position, hands it to the content fragment and hides the menu. The content side reports back
 * through setItemSelected and itemRead. mSelectedPosition is shared by the click handler, the row
 * highlight and updateList.
 */
package com.velvevo.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvevo.news.News;
import com.velvevo.news.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MenuListFragment extends Fragment implements OnItemChangedListener {
	private static final String TAG = "MenuListFragment";

	/**
	 * getView indexes both getNews and getMarkers by the same position, so every news index needs
	 * a marker.
	 */
	public interface NewsItemChangeListener {
		public News[] getNews();

		public boolean[] getMarkers();

		public boolean isContentLoading();

		public boolean setItemRead(int position);
	}

	private LayoutInflater mInflater;
	private View mView;
	private ListView mListView;
	private NewsAdapter mAdapter;
	private boolean mIsShown;

	private NewsItemChangeListener mListener;
	private int mSelectedPosition;

	/**
	 * Renders the day, the abbreviated month name and the four-digit year in the device's default
	 * locale.
	 */
	private static final SimpleDateFormat sFormat = new SimpleDateFormat(
			"dd MMM yyyy", Locale.getDefault());

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		mView = mInflater.inflate(R.layout.news_list_fragment, null);
		mListView = (ListView) mView.findViewById(R.id.news_listview);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.i(TAG, "onItemClick " + position);
				// Stored first so the redraw from invalidateViews highlights the tapped row.
				mSelectedPosition = position;
				((MainActivity) getActivity()).getContent().selectPosition(
						position);
				((MainActivity) getActivity()).hideMenu();
				mListView.invalidateViews();
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.i(TAG, "onItemLongClick " + position);
				return false;
			}
		});

		// The host must be MainActivity or this cast fails; the adapter dereferences this
		// reference on every call.
		mListener = (MainActivity) getActivity();
		Log.i(TAG, "onCreateView");
		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateList();
		mIsShown = true;

	}

	@Override
	public void onPause() {
		super.onPause();
		mIsShown = false;
	}

	public void updateList() {
		if (!this.isDetached()) {
			// Runs the adapter swap later on the UI thread; setSelection then applies a position
			// that setItemSelected may have stored while the fragment was paused.
			mListView.post(new Runnable() {
				public void run() {
					mAdapter = new NewsAdapter();
					mListView.setAdapter(mAdapter);
					mListView.setSelection(mSelectedPosition);
				}
			});
		}
	}

	@Override
	public void itemRead(int position) {
		Log.i(TAG, "itemSelected " + position);
		// Markers are read live by getView, so a redraw is enough to change the row's weight.
		mListView.invalidateViews();
	}

	private class NewsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			News[] news = mListener.getNews();
			return news != null ? news.length : 0;
		}

		@Override
		public Object getItem(int position) {
			News[] news = mListener.getNews();
			return news != null ? news[position] : null;
		}

		@Override
		public long getItemId(int position) {
			News[] news = mListener.getNews();
			return news != null ? news[position].hashCode() : 0;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			Log.i(TAG, "getView position=" + position);
			View view = convertView;
			final ViewHolder holder;
			// Rows are recycled: a new view gets a ViewHolder stored in its tag, and a reused view
			// gives its holder back, which saves the findViewById lookups.
			if (view == null) {
				view = mInflater.inflate(R.layout.list_item, parent, false);
				holder = new ViewHolder(
						(TextView) view.findViewById(R.id.txt_title_item),
						(TextView) view.findViewById(R.id.txt_date_item));
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			News item = mListener.getNews()[position];
			Date dt = Calendar.getInstance().getTime();
			// Date treats the timestamp as milliseconds since the epoch.
			dt.setTime(item.getTimestamp());

			holder.titleText.setText(item.getTitle());
			holder.dateText.setText(sFormat.format(dt));
			// unread items are shown in bold
			if (!mListener.getMarkers()[position]) {
				holder.titleText.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				// This reset is needed because a recycled row may still be bold from an earlier
				// item.
				holder.titleText.setTypeface(Typeface.DEFAULT);
			}
			// Both colors are set on every call because a recycled row keeps the background of the
			// row it last showed.
			if (position == mSelectedPosition) {
				view.setBackgroundColor(getActivity().getResources().getColor(
						R.color.darkgray));
			} else {
				view.setBackgroundColor(getActivity().getResources().getColor(
						R.color.lightgray));
			}
			return view;
		}

		private class ViewHolder {
			public final TextView titleText;
			public final TextView dateText;

			public ViewHolder(TextView titleTxt, TextView dateTxt) {
				titleText = titleTxt;
				dateText = dateTxt;
			}
		}
	}

	public void setItemSelected(int position) {
		mSelectedPosition = position;
		// While paused or before an adapter exists, only the position is kept; updateList applies
		// it later.
		if (mIsShown && mListView != null && mAdapter != null) {
			mListView.setSelection(position);
			mListView.invalidateViews();
		}
	}
}
