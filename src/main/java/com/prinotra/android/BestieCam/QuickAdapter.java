package com.prinotra.android.BestieCam;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class QuickAdapter extends BaseAdapter {
    private final Context context;
    private List<String> paths = new ArrayList<String>();

    public QuickAdapter(Context context) { this.context = context; }
    public int getItemSize() { return 0; }
    public void setItems(List<String> paths, int sample) { this.paths = paths; }
    @Override public int getCount() { return paths.size(); }
    @Override public Object getItem(int position) { return paths.get(position); }
    @Override public long getItemId(int position) { return position; }
    @Override public View getView(int position, View convertView, ViewGroup parent) { return new View(context); }
}
