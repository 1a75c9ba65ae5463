/*
 * Shows a list of MediaFile entries in a RecyclerView, with each row showing title, artist and
 * album, and lets a text query narrow the rows shown. Two lists are kept: the full list given to
 * the constructor and the list currently shown, which the filter replaces. Binding, counting,
 * lookup by position and section titles all read the shown list. Row clicks are passed to a
 * listener as adapter positions, which callers resolve with getMediaFileAt.
 */
package com.mx.solvivia.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import com.futuremind.recyclerviewfastscroll.SectionTitleProvider;
import com.mx.solvivia.base.MediaFile;
import com.mx.solvivia.mediaplayer.R;

import java.util.ArrayList;

public class RecyclerMediaFileAdapter extends RecyclerView.Adapter<RecyclerMediaFileAdapter.MediaFileViewHolder>
    implements SectionTitleProvider
{
    /**
     * Rows currently displayed. publishResults replaces this list as a whole, so click positions
     * and getMediaFileAt index into the filtered list.
     */
    private ArrayList<MediaFile> mMediaFileList;
    /**
     * Unfiltered source that every query searches. An empty query makes it the shown list again.
     */
    private ArrayList<MediaFile> mAllMediaFileList;

    private OnClickListener mListener;

    public interface OnClickListener {
        void onClick(int position);
    }

    public class MediaFileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView title;
        public TextView artist;
        public TextView album;

        private OnClickListener mListener;

        public MediaFileViewHolder(View view, OnClickListener listener) {
            super(view);

            title = view.findViewById(android.support.v4.R.id.title);
            artist = view.findViewById(R.id.artist);
            album = view.findViewById(R.id.album);

            mListener = listener;
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            mListener.onClick(getAdapterPosition());
        }
    }

    public RecyclerMediaFileAdapter(ArrayList<MediaFile> mediaFileList) {
        mMediaFileList = mediaFileList;
        mAllMediaFileList = mediaFileList;
        mListener = null;
    }

    public void setOnClickListener(OnClickListener listener) {
        mListener = listener;
    }

    @Override
    public MediaFileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemView = LayoutInflater.from(parent.getContext())
                                      .inflate(R.layout.playlist_row, parent, false);

        // Each holder keeps the listener it gets here, so setOnClickListener must be called before
        // rows are created. Holders made earlier keep whatever listener was set when they were
        // created, possibly null.
        MediaFileViewHolder viewHolder = new MediaFileViewHolder(itemView, mListener);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MediaFileViewHolder holder, int position) {
        MediaFile mfile = mMediaFileList.get(position);
        holder.title.setText(mfile.getTitle());
        holder.artist.setText(mfile.getArtist());
        holder.album.setText(mfile.getAlbum());
    }

    @Override
    public int getItemCount() {
        return mMediaFileList.size();
    }

    /**
     * Filters by title, or by artist when the query starts with "artist:".
     */
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                ArrayList<MediaFile> filteredFiles = new ArrayList<MediaFile>();

                String charString = charSequence.toString();
                // An empty query matches everything and reuses the full list object itself rather
                // than a new list.
                if (charString.isEmpty()) {
                    filteredFiles = mAllMediaFileList;
                } else {
                    String query;
                    // The prefix test runs on the query as typed, so it is case-sensitive.
                    // "artist:Queen" searches artists for "queen", while "Artist:Queen" falls
                    // through to a title search for "artist:queen".
                    int idx = charString.indexOf("artist:");
                    if (idx == 0) {
                        query = charString.toLowerCase().substring("artist:".length());
                        for (MediaFile row : mAllMediaFileList) {
                            if (row.getArtist().toLowerCase().contains(query)) {
                                filteredFiles.add(row);
                            }
                        }
                    } else {
                        query = charString.toLowerCase();
                        for (MediaFile row : mAllMediaFileList) {
                            if (row.getTitle().toLowerCase().contains(query)) {
                                filteredFiles.add(row);
                            }
                        }
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredFiles;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Runs on the UI thread after performFiltering. Swapping the list and then
                // notifying redraws every row from the new list.
                mMediaFileList = (ArrayList<MediaFile>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    public MediaFile getMediaFileAt(int position) {
        return mMediaFileList.get(position);
    }

    //==> Implementation of section
    @Override
    public String getSectionTitle(int position) {
        // The section title is the artist's first character, so "Beatles" gives "B". An empty
        // artist gives an empty title instead of failing on substring.
        String section = mMediaFileList.get(position).getArtist();
        return !section.isEmpty()
                ? section.substring(0, 1)
                : "";
    }
}
