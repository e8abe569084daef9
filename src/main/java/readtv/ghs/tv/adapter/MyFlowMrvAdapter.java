/*
 * Splits a notice string on commas and shows each piece as a white text row, built in code and
 * prefixed with a hollow circle. A null notice gives an empty array and so no rows, while an empty
 * string gives one blank row, because split returns the whole input when there is no comma.
 */
package readtv.ghs.tv.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import readtv.ghs.tv.R;

/**
 * Campaign notice of the flow page: each comma-separated piece of the text is one bullet row, as
 * in MyCardBagAdapter's notice row.
 */
public class MyFlowMrvAdapter extends RecyclerView.Adapter<MyFlowMrvAdapter.NoticeHolder> {
    private Context context;
    private String[] notices;

    public MyFlowMrvAdapter(Context context, String notice) {
        this.context = context;
        // split drops trailing empty pieces, so "a,b," gives two rows, while "a,,b" gives three,
        // the middle one blank.
        this.notices = notice == null ? new String[0] : notice.split(",");
    }

    @Override
    public NoticeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView textView = new TextView(context);
        textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setTextColor(Color.WHITE);
        // getDimension already returns pixels, so the size is set in pixel units to avoid scaling
        // it a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen._28));
        textView.setPadding(0, 0, 0, (int) context.getResources().getDimension(R.dimen._10));
        return new NoticeHolder(textView);
    }

    @Override
    public void onBindViewHolder(NoticeHolder holder, int position) {
        holder.tvNotice.setText("○ " + notices[position]);
    }

    @Override
    public int getItemCount() {
        return notices.length;
    }

    public static class NoticeHolder extends RecyclerView.ViewHolder {
        private TextView tvNotice;

        public NoticeHolder(View itemView) {
            super(itemView);
            tvNotice = (TextView) itemView;
        }
    }
}
