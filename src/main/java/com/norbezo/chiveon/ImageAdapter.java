/*
 * Adapts a list of gallery images to rows whose layout the caller chooses, loading each picture
 * from its resized URL and wiring a save and a share button per row. The row layout also acts as a
 * mode switch: with the grid layout, section headers are always hidden; otherwise a row's header
 * shows the image title. Every position is its own section, so the section methods are identity
 * mappings and the pinned header shows the title of the item at the given position.
 */
package com.norbezo.chiveon;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbezo.chiveon.provider.ImageProvider;
import com.norbezo.jarvis.JarvisActivity;
import com.norbezo.jarvis.widget.JarvisImageView;
import com.norbezo.jarvis.widget.JarvisListViewAdapter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class ImageAdapter extends JarvisListViewAdapter<ImageProvider.Image>
{
    /**
     * Layout resource id for every row; it is compared with R.layout.image_item_grid to detect
     * grid mode.
     */
    private int rowLayout = 0;

    private JarvisActivity context;

    /**
     * Caches a row's child views in the row's tag, so that recycled rows skip the findViewById
     * lookups.
     */
    private class Holder
    {
        public JarvisImageView image;

        public ImageView save;

        public ImageView share;
    }

    public ImageAdapter(JarvisActivity context, ArrayList<ImageProvider.Image> data, int rowLayout)
    {
        this.context = context;
        this.rowLayout = rowLayout;
        addAll(data);
    }

    @Override
    protected void bindSectionHeader(View view, int position, boolean displaySectionHeader)
    {
        // manage the case when the row layout is the GRID layout
        if(rowLayout == R.layout.image_item_grid){
            // we never show the header
            view.findViewById(R.id.jarvis_listview_header).setVisibility(View.GONE);
            return;
        }
        // if we show the section header
        if (displaySectionHeader)
        {
            view.findViewById(R.id.jarvis_listview_header).setVisibility(View.VISIBLE);
            final TextView text = (TextView)view.findViewById(R.id.jarvis_listview_header_title);
            text.setText(getItem(position).getTitle());
            
        }
        else
        {
            // INVISIBLE rather than GONE keeps the header's space reserved in the row while hiding
            // its content.
            view.findViewById(R.id.jarvis_listview_header).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public View getJarvisView(final int position, View convertView, ViewGroup parent)
    {
        Holder viewHolder;
        // A null convertView means no recycled row is available, so a new one is inflated and its
        // holder is built. Otherwise the holder stored in the tag is reused.
        if (convertView == null)
        {
            // -- inflate the view
            convertView = LayoutInflater.from(context).inflate(rowLayout, null);

            // -- view holder for optimization
            viewHolder = new Holder();

            // -- bind the views
            viewHolder.image = (JarvisImageView)convertView.findViewById(R.id.image);
            viewHolder.save = (ImageView)convertView.findViewById(R.id.save);
            viewHolder.share = (ImageView)convertView.findViewById(R.id.share);

            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (Holder)convertView.getTag();
        }

        // -- render the data
        try
        {
            // A malformed resized URL is only printed, and loadBitmap is not called for that row.
            viewHolder.image.loadBitmap(new URL(getItem(position).getResizedUrl()));
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }

        // Listeners are set on every bind, not only on inflation, so a recycled row always acts on
        // the item at its current position.
        viewHolder.save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // Opens the download dialog for this row's image under the fragment tag DOWNLOAD.
                DownloadFragment_
                    .builder().image(getItem(position)).build().show (context.getSupportFragmentManager(),
                                                                        "DOWNLOAD");
            }
        });

        viewHolder.share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_subject));
                // The shared text is the share_text format filled with the image's plain URL, not
                // the resized one used for display.
                share.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text, getItem(position).getUrl()));

                context.startActivity(Intent.createChooser(share, context.getString(R.string.share_with)));
            }
        });

        return convertView;
    }

    @Override
    @SuppressLint("NewApi")
    public void configurePinnedHeader(View header, int position, int alpha)
    {
        TextView lSectionHeader = (TextView)header.findViewById(R.id.jarvis_listview_header_title);
        // The alpha argument is not used; only the title text changes.
        lSectionHeader.setText(getItem(position).getTitle());
    }

    @Override
    public int getPositionForSection(int section)
    {
        // Each item is its own section, so section n starts at position n.
        return section;
    }

    @Override
    public int getSectionForPosition(int position)
    {
        return position;
    }

    @Override
    public String[] getSections()
    {
        // The labels are just the positions as strings: with three items this yields "0", "1" and
        // "2".
        String[] sections = new String[getCount()];
        for (int i = 0; i < getCount(); i++)
        {
            sections[i] = String.valueOf(i);
        }
        return sections;
    }

}
