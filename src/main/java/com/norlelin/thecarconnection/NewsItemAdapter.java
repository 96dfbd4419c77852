/*
 * Maps each article onto the shared listing row: title into the main text, author into the
 * extra-info text, and the formatted date into the price text. The article's picture is loaded
 * through the adapter's own ImageLoader.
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

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * News list adapter: each row shows the article's title, author, date and image.
 */
public class NewsItemAdapter extends BaseAdapter {

    private ArrayList<NewsItemDataSource> data;
    private LayoutInflater inflater;
    /**
     * One loader per adapter: its memory cache lives as long as the adapter, while the download
     * pool is shared.
     */
    public ImageLoader imageLoader;

    public NewsItemAdapter(Activity a, ArrayList<NewsItemDataSource> d) {
        data = d;
        inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(a.getApplicationContext());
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
            // Same row layout as LazyAdapter, with its extra-info and price text views reused for
            // author and date.
            vi = inflater.inflate(R.layout.listingresultitem, null);
        }

        NewsItemDataSource article = data.get(position);

        ((TextView) vi.findViewById(R.id.maintext)).setText(article.articleTitle);
        ((TextView) vi.findViewById(R.id.extraInfoText)).setText(article.author);
        // dates arrive in seconds, as on the article screen
        String date = "";
        // A null date leaves the text empty, which also clears a recycled row. The value is
        // seconds, so "1500" becomes 1,500,000 ms. A non-numeric value throws
        // NumberFormatException out of getView. Formatting uses the device's default locale and
        // time zone.
        if (article.dateCreated != null) {
            date = new SimpleDateFormat("MMM dd, yyyy").format(new Date(Long.parseLong(article.dateCreated) * 1000));
        }
        ((TextView) vi.findViewById(R.id.priceText)).setText(date);
        imageLoader.DisplayImage(article.imageSrc, (ImageView) vi.findViewById(R.id.image));

        vi.findViewById(R.id.preferredFlag).setVisibility(View.GONE);
        return vi;
    }
}
