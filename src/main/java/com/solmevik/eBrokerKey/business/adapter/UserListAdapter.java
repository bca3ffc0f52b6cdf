package com.solmevik.eBrokerKey.business.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solmevik.eBrokerKey.R;
import com.solmevik.eBrokerKey.business.activity.LoginReordsActivity;
import com.solmevik.eBrokerKey.business.bean.UserBean;
import com.solmevik.eBrokerKey.business.util.CommonHandle;
import com.solmevik.eBrokerKey.common.util.StringUtils;
import com.yanzhenjie.recyclerview.swipe.SwipeItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the index: broker, user, one-time code and seconds left. The view type picks the swipe
 * menu: 0 a working key, 1 editing (no menu), 2 delete and reactivate, 3 not yet acknowledged
 * (delete only). A tap on a row opens its login records.
 */
public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.ViewHolder> {
    private Context context;
    private List<UserBean> mItems = new ArrayList<>();
    private boolean editStatus;
    private int viewType;

    /**
     * Must run before the list view gets its adapter: the row click listener is set here.
     */
    public UserListAdapter(SwipeMenuRecyclerView recyclerView, final Context context) {
        this.context = context;
        recyclerView.setSwipeItemClickListener(new SwipeItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                // Rows are dragged, not opened, while editing.
                if (editStatus || position < 0 || position >= mItems.size()) return;
                Intent intent = new Intent(context, LoginReordsActivity.class);
                intent.putExtra("userBean", mItems.get(position));
                context.startActivity(intent);
            }
        });
    }

    /**
     * Keeps the caller's list itself, so the caller's moves show without a copy.
     */
    public void setmItems(List<UserBean> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    /** Shows or hides the busy sign of one key's row. */
    public void setAcking(String brokerID, String userCode, boolean acking) {
        for (int i = 0; i < mItems.size(); i++) {
            UserBean userBean = mItems.get(i);
            if (userBean.getBrokerID().equals(brokerID) && userBean.getUserCode().equals(userCode)) {
                userBean.setAcking(acking);
                notifyItemChanged(i);
            }
        }
    }

    public void setEditStatus(boolean editStatus) {
        this.editStatus = editStatus;
    }

    /** 1 while editing; any other value gives each row its type from its ack status. */
    public void setViewType(int viewType) {
        this.viewType = viewType;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if (viewType == 1) return 1;
        int ackStatus = mItems.get(position).getAckStatus();
        if (ackStatus == 1 || ackStatus == -1) return 0;
        if (ackStatus == 0) return 3;
        return 2;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.user_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        UserBean userBean = mItems.get(position);
        String brokerName = userBean.getDisplayBrokerName();
        holder.brokerName.setText(StringUtils.isEmpty(brokerName) ? userBean.getBrokerID() : brokerName);
        holder.userCode.setText(CommonHandle.getUserCodeInfo(userBean));
        holder.minuteValue.setText(String.valueOf(userBean.getMinuteValue()));
        // Same rule as the index's ticker: the code only for ack status 1 or -1.
        if (1 == userBean.getAckStatus() || -1 == userBean.getAckStatus())
            holder.otpCode.setText(String.valueOf(userBean.getOtpCode()));
        else holder.otpCode.setText("------");
        holder.ackingBar.setVisibility(userBean.isAcking() ? View.VISIBLE : View.GONE);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView brokerName;
        TextView userCode;
        TextView otpCode;
        TextView minuteValue;
        View ackingBar;

        ViewHolder(View view) {
            super(view);
            brokerName = view.findViewById(R.id.brokerName);
            userCode = view.findViewById(R.id.userCode);
            otpCode = view.findViewById(R.id.otpCode);
            minuteValue = view.findViewById(R.id.minuteValue);
            ackingBar = view.findViewById(R.id.ackingBar);
        }
    }
}
