/*
 * Lists recharge records in a RecyclerView behind one fixed header row: adapter position 0 is the
 * header, and position p shows entries.get(p - 1). getItemViewType maps each entry's status string
 * to a success, failure or in-progress type. onCreateViewHolder inflates the layout for that type,
 * and onBindViewHolder fills in megabytes, purchase date and phone number. Clicking any row shows
 * a toast chosen from that row's type.
 */
package readtv.ghs.tv.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import readtv.ghs.tv.R;
import readtv.ghs.tv.model.MyFlowCardEntry;
import readtv.ghs.tv.util.TimeUtil;
import readtv.ghs.tv.util.ToastUtils;
import readtv.ghs.tv.widget.FocusCardView;

public class MyFlowAdapter extends RecyclerView.Adapter<MyFlowAdapter.ViewHolder> {


    /**
     * These type constants are what getItemViewType returns, and FLOWINFO is used only for
     * position 0.
     */
    private static final int FLOWINFO = 0;//流量包信息
    private static final int SUCCESS = 1;//充值成功
    private static final int FAIL = 2;//充值失败
    private static final int FLYING = 3;//正在充值中

    private LayoutInflater mInflater;
    /**
     * May be null, in which case only the header row is shown.
     */
    private ArrayList<MyFlowCardEntry> entries = null;
    private View.OnKeyListener onKeyListener;

    public MyFlowAdapter(Context mContext, ArrayList<MyFlowCardEntry> entries, View.OnKeyListener onKeyListener) {
        this.mInflater = LayoutInflater.from(mContext);
        this.entries = entries;
        this.onKeyListener = onKeyListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder mHolder = null;

        // Every layout root is cast to FocusCardView, so each of the four layouts must have one as
        // its root.
        FocusCardView mView = null;
        if (viewType == FLOWINFO) {
            mView = (FocusCardView) mInflater.inflate(R.layout.my_flow_info, parent, false);
            mHolder = new ViewHolder(mView);
        } else if (viewType == SUCCESS) {
            mView = (FocusCardView) mInflater.inflate(R.layout.my_flow_success_item, parent, false);
            mHolder = new SuccessViewHolder(mView);
        } else if (viewType == FLYING) {
            mView = (FocusCardView) mInflater.inflate(R.layout.my_flow_flying_item, parent, false);
            mHolder = new FlyingViewHolder(mView);

        } else {
            // FAIL, and any type not matched above, gets the failure layout.
            mView = (FocusCardView) mInflater.inflate(R.layout.my_flow_fail_item, parent, false);
            mHolder = new FailViewHolder(mView);
        }

        // setType is applied the same way to all four view types, the header included.
        mView.setType(6);
        return mHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The header is bound with the plain ViewHolder, so none of these branches match it and
        // only the focus and click code below runs for it.
        if (holder instanceof SuccessViewHolder) {
            // Subtracting 1 skips the header: with three entries, position 1 reads entries.get(0)
            // and position 3 reads entries.get(2).
            MyFlowCardEntry mIntentEntry = entries.get(position - 1);
            SuccessViewHolder mHolder = (SuccessViewHolder) holder;
            mHolder.tvMegabyte.setText(String.valueOf(mIntentEntry.getMegabyte()));
            // Only the text before the first space of webTime2Date's result is shown, as in the
            // other two branches.
            mHolder.tvBuyData.setText("购买日期:" + TimeUtil.getInstance()
                    .webTime2Date(mIntentEntry.getCreated_at()).split(" ")[0]);
            mHolder.tvPhone.setText("已为" + mIntentEntry.getMobile() + "充值");
        } else if (holder instanceof FailViewHolder) {
            MyFlowCardEntry mIntentEntry = entries.get(position - 1);
            FailViewHolder mHolder = (FailViewHolder) holder;
            mHolder.tvMegabyte.setText(String.valueOf(mIntentEntry.getMegabyte()));
            mHolder.tvBuyData.setText("购买日期:" + TimeUtil.getInstance()
                    .webTime2Date(mIntentEntry.getCreated_at()).split(" ")[0]);
            mHolder.tvPhone.setText("为" + mIntentEntry.getMobile() + "充值失败");
        } else if (holder instanceof FlyingViewHolder) {
            MyFlowCardEntry mIntentEntry = entries.get(position - 1);
            FlyingViewHolder mHolder = (FlyingViewHolder) holder;
            mHolder.tvMegabyte.setText(String.valueOf(mIntentEntry.getMegabyte()));
            mHolder.tvBuyData.setText("购买日期:" + TimeUtil.getInstance()
                    .webTime2Date(mIntentEntry.getCreated_at()).split(" ")[0]);
            mHolder.tvPhone.setText("正在为" + mIntentEntry.getMobile() + "充值");
        }


        //请求焦点
        if (position == 1) {
            // Position 1 is the first entry after the header. Only that row requests focus and
            // receives the key listener; a holder bound at another position drops it.
            holder.itemView.requestFocus();
            holder.itemView.setOnKeyListener(onKeyListener);
        } else {
            holder.itemView.setOnKeyListener(null);
        }
        // The listener is replaced on each bind, and when clicked it looks the type up again from
        // the captured position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String showText = "";
                // The header type matches no case, so showText stays empty for it.
                switch (getItemViewType(position)) {
                    case SUCCESS:
                        showText = "已经充值成功，快去使用流量吧";
                        break;
                    case FAIL:
                        showText = "充值失败，请联系客服咨询";
                        break;
                    case FLYING:
                        showText = "正在充值中，请耐心等候";
                        break;
                }
                ToastUtils.showToast(showText);
            }
        });

    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so five entries give six rows and a null list gives the
        // header alone.
        return entries == null ? 1 : entries.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The status is compared exactly: "AY:0000" gives FLYING, "SUCCESS" gives SUCCESS, and any
        // other string gives FAIL.
        return position == 0 ? FLOWINFO
                : entries.get(position - 1).getStatus().equals("AY:0000") ? FLYING
                : entries.get(position - 1).getStatus().equals("SUCCESS") ? SUCCESS
                : FAIL;
    }

    /**
     * Used directly for the header; the three subclasses each add the same three text views from
     * their own layouts.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View view) {
            super(view);
        }
    }

    private class FlyingViewHolder extends ViewHolder {
        TextView tvMegabyte;
        TextView tvPhone;
        TextView tvBuyData;

        public FlyingViewHolder(View view) {
            super(view);
            tvMegabyte = (TextView) view.findViewById(R.id.tv_megabyte);
            tvPhone = (TextView) view.findViewById(R.id.tv_phone);
            tvBuyData = (TextView) view.findViewById(R.id.tv_buy_data);
        }
    }

    private class FailViewHolder extends ViewHolder {
        TextView tvMegabyte;
        TextView tvPhone;
        TextView tvBuyData;

        public FailViewHolder(View view) {
            super(view);
            tvMegabyte = (TextView) view.findViewById(R.id.tv_megabyte);
            tvPhone = (TextView) view.findViewById(R.id.tv_phone);
            tvBuyData = (TextView) view.findViewById(R.id.tv_buy_data);
        }
    }

    private class SuccessViewHolder extends ViewHolder {
        TextView tvMegabyte;
        TextView tvPhone;
        TextView tvBuyData;


        public SuccessViewHolder(View view) {
            super(view);
            tvMegabyte = (TextView) view.findViewById(R.id.tv_megabyte);
            tvPhone = (TextView) view.findViewById(R.id.tv_phone);
            tvBuyData = (TextView) view.findViewById(R.id.tv_buy_data);
        }
    }
}
