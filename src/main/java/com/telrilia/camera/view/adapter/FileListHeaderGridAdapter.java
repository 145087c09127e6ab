/*
 * Binds a list of FileBean records to a sticky-header grid, with one cell per file and one header
 * per time bucket. getCount, getItem and getView all read the shared mValues list, which setList
 * can replace. getHeaderId groups items by dayTime, and getHeaderView labels each group with that
 * item's dayTime formatted by the day_format string. A cell shows a picture icon for pictures, or
 * a video icon with a seconds label for every other file type.
 */
package com.telrilia.camera.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrilia.camera.R;
import com.telrilia.camera.bean.FileBean;
import com.telrilia.camera.util.CameraStateUtil;
import com.telrilia.camera.util.Cmd_Const;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.List;

public class FileListHeaderGridAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter{
	/**
	 * Backing list, which may be null; getCount then reports zero, so the grid asks for no items.
	 */
	private List<FileBean> mValues;
	private Context mContext;

	public FileListHeaderGridAdapter(Context context ,List<FileBean> values) {
		mValues = values;
		mContext = context;
	}

	/**
	 * Only swaps the reference; the grid keeps showing the old rows until notifyDataSetChanged is
	 * called on this adapter.
	 */
	public void setList(List<FileBean> values) {
		mValues = values;
	}

	@Override
	public int getCount() {
		return mValues == null ? 0 : mValues.size();
	}

	@Override
	public FileBean getItem(int position) {
		// No bounds or null check, so position must be below getCount().
		return mValues.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they do not stay stable when the list changes.
		return position;
	}

	class HeaderViewHolder {
		TextView text;
	}

	class ViewHolder {

		public ImageView mIvPicture;
		public ImageView mIvVideo;
		public TextView mTvFileName;
		public TextView mTvTextDuration;
		public TextView mTvDuration;

	}
	
	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;

		// Child views are inflated and looked up once per new cell, and the holder stored as the
		// tag saves repeated findViewById calls when the cell is recycled.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = LayoutInflater.from(mContext).inflate(R.layout.synmoon_header_item_list, null);

			holder.mTvFileName = (TextView) convertView.findViewById(R.id.id_list_header_item_tv_Name);
			holder.mTvDuration = (TextView) convertView.findViewById(R.id.id_list_header_item_tv_Record_Duration);

			holder.mIvPicture = (ImageView) convertView.findViewById(R.id.id_iv_pic_item_icon);
			holder.mIvVideo = (ImageView) convertView.findViewById(R.id.id_iv_item_icon);
			holder.mTvTextDuration = (TextView) convertView.findViewById(R.id.id_iv_text_duration);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();

		}

		FileBean item = mValues.get(position);
		holder.mTvFileName.setText(item.fileName);

		// type 3 is a picture, anything else is a video with a duration
		if (item.fileType == Cmd_Const.FILE_TYPE_PICTURE) {
			// Both icons and the duration label are set in each branch because a recycled cell may
			// still show the other file type's state.
			holder.mIvPicture.setVisibility(View.VISIBLE);
			holder.mIvVideo.setVisibility(View.GONE);
			holder.mTvTextDuration.setVisibility(View.GONE);

		} else {
			holder.mIvPicture.setVisibility(View.GONE);
			holder.mIvVideo.setVisibility(View.VISIBLE);
			holder.mTvTextDuration.setVisibility(View.VISIBLE);
			// The duration is shown as a plain number followed by "s", so 42 becomes "42s".
			holder.mTvDuration.setText(item.duration+"s");
		}
		
		
		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		final HeaderViewHolder holder;

		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.synmoon_header_title, parent, false);
			holder.text = (TextView) convertView.findViewById(R.id.header);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		holder.text.setText(CameraStateUtil.longToString(getItem(position).dayTime, mContext.getString(R.string.day_format)));
		return convertView;
	
	}
	@Override
	public long getHeaderId(int position) {
		// Integer division turns dayTime into whole blocks of 3,600,000 units; 7,200,000 and
		// 10,799,999 both give 2 and share a header, while 10,800,000 gives 3.
		return getItem(position).dayTime/1000/3600;
	}

}
