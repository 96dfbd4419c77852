/*
 * Reuses rows of the shared listing layout and fills only the main text and the image. Each
 * adapter owns an ImageLoader. Its DisplayImage blanks the image first, so a recycled row never
 * shows the previous row's picture while the new one loads.
 */
package com.norlelin.thecarconnection;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List adapter for models and listings: each row shows the display model and the thumbnail,
 * loaded through the ImageLoader.
 */
public class LazyAdapter extends BaseAdapter {

    protected Activity activity;
    protected ArrayList<LazyAdapterDataSource> data;
    protected LayoutInflater inflater;
    public ImageLoader imageLoader;

    public LazyAdapter(Activity a, ArrayList<LazyAdapterDataSource> d) {
        activity = a;
        data = d;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Memory-cached pictures last as long as this adapter; the download pool is static and
        // shared with every other loader.
        imageLoader = new ImageLoader(activity.getApplicationContext());
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null) {
            vi = inflater.inflate(R.layout.listingresultitem, null);
        }

        LazyAdapterDataSource dataSource = data.get(position);

        TextView text = (TextView) vi.findViewById(R.id.maintext);
        ImageView image = (ImageView) vi.findViewById(R.id.image);
        // Only displayModel is shown here; the other fields go unread by this adapter.
        text.setText(dataSource.displayModel);
        imageLoader.DisplayImage(dataSource.imageSrc, image);

        // This list never shows the layout's preferred flag, so it is hidden on every bind.
        vi.findViewById(R.id.preferredFlag).setVisibility(View.GONE);
        return vi;
    }
}
