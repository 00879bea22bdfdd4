package com.pellaria.safelock.screens;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellaria.safelock.R;
import com.pellaria.safelock.model.Attempt;

import java.util.ArrayList;

/**
 * The attempts list for premium users: the rows of AttemptsRecyclerAdapter without ad slots, so
 * the adapter position is the dataset index.
 */
public class PremiumAttemptsAdapter extends RecyclerView.Adapter<PremiumAttemptsAdapter.ViewHolder> implements ViewHolderClicks {

    private ArrayList<Attempt> mDataset;
    private Context mContext;
    private int mPosition = -1;

    public PremiumAttemptsAdapter(Context context, ArrayList<Attempt> data) {
        mContext = context;
        mDataset = data;
    }

    @Override
    public void onItemClick(int position) {
        Attempt attempt = getAttempt(position);
        if (attempt != null) {
            AttemptsFragment.openAttempt(mContext, attempt);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        ImageView ivPhoto;
        TextView tvStatus;
        TextView tvTime;
        ImageView ivIcon;
        int position;

        public ViewHolder(View v) {
            super(v);
            ivPhoto = v.findViewById(R.id.attempt_photo);
            tvStatus = v.findViewById(R.id.attempt_status);
            tvTime = v.findViewById(R.id.attempt_time);
            ivIcon = v.findViewById(R.id.attempt_icon);
            v.setOnClickListener(this);
            v.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            onItemClick(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.add(Menu.NONE, R.id.action_delete, Menu.NONE, mContext.getString(R.string.delete));
        }
    }

    public void setDataset(ArrayList<Attempt> data) {
        mDataset = data;
        notifyDataSetChanged();
    }

    public Attempt getAttempt(int position) {
        return mDataset != null && position < mDataset.size()
                ? mDataset.get(position)
                : null;
    }

    public int getPosition() {
        return mPosition;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_attempt, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        Attempt a = getAttempt(position);
        if (a == null) {
            return;
        }
        holder.position = position;
        // Kept for the context menu's Delete, which opens after the long click.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mPosition = position;
                return false;
            }
        });
        AttemptsFragment.bindAttemptRow(mContext, a, holder.ivPhoto, holder.tvStatus, holder.tvTime, holder.ivIcon);
    }

    @Override
    public int getItemCount() {
        return mDataset != null ? mDataset.size() : 0;
    }
}
