package com.prinotra.android.BestieCam;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.prinotra.android.BestieCam.libapi.AppUtil;
import com.prinotra.android.BestieCam.libapi.ResMgr;

import java.util.ArrayList;
import java.util.List;

/** The sticker panel's grid: the images of a folder, decoded small, in square cells. */
public class QuickAdapter extends BaseAdapter {
	private final Context context;
	private final List<Bitmap> bitmaps = new ArrayList<Bitmap>();

	public QuickAdapter(Context context) {
		this.context = context;
	}

	/** The side of a cell in pixels. */
	public int getItemSize() {
		// 64 dp cells.
		return AppUtil.dp2Px(64);
	}

	/** Shows the images at paths, each decoded at 1/sample of its size. */
	public void setItems(List<String> paths, int sample) {
		bitmaps.clear();
		for (String path : paths)
			bitmaps.add(ResMgr.getBitmapPath(path, sample));
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return bitmaps.size();
	}

	@Override
	public Object getItem(int position) {
		return bitmaps.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids change whenever the items are set again.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is reused only when it is an ImageView.
		ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
		// 6 dp of padding on each side leaves 52 dp for the image.
		int size = getItemSize(), pad = AppUtil.dp2Px(6);
		// AbsListView params, as a child of the grid.
		view.setLayoutParams(new AbsListView.LayoutParams(size, size));
		view.setPadding(pad, pad, pad, pad);
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		view.setImageBitmap(bitmaps.get(position));
		return view;
	}
}
