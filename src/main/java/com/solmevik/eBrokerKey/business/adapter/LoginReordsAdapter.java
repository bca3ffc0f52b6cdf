/*
 * Feeds a RecyclerView with one row per login record. Each row inflates login_reords_item, looks
 * up its three text views once in the holder, and gets the record's time, location and result on
 * bind. setmItems swaps in a new list and redraws every row.
 */
package com.solmevik.eBrokerKey.business.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solmevik.eBrokerKey.R;
import com.solmevik.eBrokerKey.business.bean.LoginReordsBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of an account's login records: time, location and result.
 */
public class LoginReordsAdapter extends RecyclerView.Adapter<LoginReordsAdapter.ViewHolder> {
    /**
     * Used only to get the inflater for new rows.
     */
    private Context context;
    /**
     * Starts empty, so the list shows no rows before setmItems is called.
     */
    private List<LoginReordsBean> mItems = new ArrayList<>();

    public LoginReordsAdapter(Context context) {
        this.context = context;
    }

    public void setmItems(List<LoginReordsBean> items) {
        // The list is kept rather than copied; later changes to it appear only after another
        // notify call.
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.login_reords_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        LoginReordsBean bean = mItems.get(position);
        holder.loginTime.setText(bean.getLoginTime());
        holder.location.setText(bean.getLocation());
        holder.result.setText(bean.getResult());
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView loginTime;
        TextView location;
        TextView result;

        ViewHolder(View view) {
            // Views are looked up once per holder, so binding a recycled row does no further
            // lookups.
            super(view);
            loginTime = view.findViewById(R.id.loginTime);
            location = view.findViewById(R.id.location);
            result = view.findViewById(R.id.result);
        }
    }
}
