/*
 * Binds settings items to a sticky-header grid, where each row shows either a switch or a text
 * value, and rows are grouped under headers by section. Row clicks and user toggles of a switch go
 * to the ISettingOnClickListener passed in at construction. When onChecked accepts a toggle, the
 * new state is written back to the SetItem so that recycled rows show it; when it refuses, the
 * switch is flipped back. A section value serves both as the header id and as the string resource
 * id of the header title.
 */
package com.telrilia.camera.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.telrilia.camera.R;
import com.telrilia.camera.bean.SetItem;
import com.telrilia.camera.iface.ISettingOnClickListener;
import com.telrilia.camera.util.LogUtils;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.List;

public class SettingHeaderGridAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
	/**
	 * The reference is final, but the list contents are still changed by the switch handler.
	 */
	private final List<SetItem> mValues;
	/**
	 * May be null, in which case clicks and toggles are ignored apart from logging.
	 */
	private ISettingOnClickListener mListener;
	private Context mContext;

	public SettingHeaderGridAdapter(Context context, List<SetItem> values,
			ISettingOnClickListener listener) {
		mValues = values;
		mListener = listener;
		mContext = context;
	}

	@Override
	public int getCount() {
		return mValues == null ? 0 : mValues.size();
	}

	@Override
	public SetItem getItem(int position) {
		return mValues.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class HeaderViewHolder {
		TextView text;
	}

	class ViewHolder {
		public ImageView mIMGIcon;
		public Switch mSwitch;
		public TextView mTVTitle;
		public TextView mTvValue;

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.synmoon_set_item, null);

			holder.mTVTitle = (TextView) convertView.findViewById(R.id.iv_item_title);
			holder.mTvValue = (TextView) convertView.findViewById(R.id.tv_item_value);

			holder.mSwitch = (Switch) convertView.findViewById(R.id.sw_btn);
			holder.mIMGIcon = (ImageView) convertView.findViewById(R.id.iv_item_icon);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();

		}

		SetItem item = mValues.get(position);
		holder.mTVTitle.setText(item.getTitle());
		holder.mIMGIcon.setBackgroundResource(item.getIcon());

		// detach the old listener so restoring the checked state does not fire it
		holder.mSwitch.setOnCheckedChangeListener(null);

		// The switch and the value label are each shown or hidden in both branches, since a
		// recycled row may have held the other type.
		if (item.getType() == SetItem.TYPE_SWITCH) {
			holder.mSwitch.setVisibility(View.VISIBLE);
			holder.mTvValue.setVisibility(View.GONE);
			LogUtils.d("item.isChecked() " + item.isChecked());
			holder.mSwitch.setChecked(item.isChecked());
		} else {
			holder.mSwitch.setVisibility(View.GONE);
			holder.mTvValue.setVisibility(View.VISIBLE);
			holder.mTvValue.setText(item.getValue());
		}

		// A new listener on each bind captures the current position, so a recycled row never
		// reports the position of the item it showed before.
		holder.mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// only react to changes made by the user
				if (!buttonView.isPressed()) {
					LogUtils.d("翻转 ad isPressed ");
					return;
				} else {
					LogUtils.d("翻转 ad isPressed " + !buttonView.isPressed());

					if (mListener != null) {
						LogUtils.d("翻转 ad position " + position + " isChecked " + isChecked);
						// A false result from onChecked means the change was refused, so the
						// switch goes back to its previous state; a true result records the new
						// state in the backing item.
						if (!mListener.onChecked(getItem(position), isChecked)) {
							buttonView.setChecked(!isChecked);
						}else{
							mValues.get(position).setChecked(isChecked);
						}
					}
				}

			}
		});

		// Replaced on each bind for the same reason as the switch listener, and the whole row
		// reports the click.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onClick(getItem(position));
				}
			}
		});

		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		final HeaderViewHolder holder;

		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.synmoon_set_item_header, parent, false);
			holder.text = (TextView) convertView.findViewById(R.id.header);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		// The section is cast to int and used as a string resource id, so every section value must
		// name a string resource.
		holder.text.setText(mContext.getString((int) getItem(position).getSection()));
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Rows with equal section values share one header.
		return getItem(position).getSection();
	}

}
