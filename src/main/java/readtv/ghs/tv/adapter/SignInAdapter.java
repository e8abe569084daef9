/*
 * Shows a week of sign-in rewards in a RecyclerView, one row per SignIn, and marks the rows
 * already earned. Each bind starts an asynchronous request for this week's sign-in log and parses
 * the reply with Gson into signInlogs. The number of records then becomes a count that selects
 * which positions get the gained image. Label text and reward are set synchronously, so they
 * appear before the response arrives. The fields signInlogs and time are shared by all rows and
 * are overwritten by every response.
 */
package readtv.ghs.tv.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Response;

import readtv.ghs.tv.R;
import readtv.ghs.tv.http.AsyncHttpClient;
import readtv.ghs.tv.model.SignIn;
import readtv.ghs.tv.model.SignInlog;
import readtv.ghs.tv.url.DeviceUriUtil;
import readtv.ghs.tv.util.ToastUtils;

public class SignInAdapter extends RecyclerView.Adapter<SignInAdapter.SignInHolder> {
    private final Gson gson;
    private Context context;
    private List<SignIn> signInes;
    private List<SignInlog> signInlogs;
    /**
     * Labels by position, interleaved so that positions 0, 2, 4 and 6 read first to fourth and
     * positions 1, 3 and 5 read fifth to seventh. With seven labels, the list given to the
     * constructor can hold at most seven entries before dayNum.get throws.
     */
    List<String> dayNum = new ArrayList<>();
    /**
     * Number of log records in the latest response, rewritten by each row's callback.
     */
    private int time;

    public SignInAdapter(Context context, List<SignIn> signInes) {
        this.gson = new Gson();
        this.context = context;
        this.signInes = signInes;
        dayNum.add("第一次");
        dayNum.add("第五次");
        dayNum.add("第二次");
        dayNum.add("第六次");
        dayNum.add("第三次");
        dayNum.add("第七次");
        dayNum.add("第四次");
    }

    @Override
    public SignInHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the root's layout parameters are not resolved against
        // the RecyclerView.
        View view = LayoutInflater.from(context).inflate(R.layout.sign_in_view, null);
        SignInHolder signInHolder = new SignInHolder(view);
        return signInHolder;
    }

    @Override
    public void onBindViewHolder(final SignInHolder holder, final int position) {
        // The query string is sent as written, and the plus signs stand for spaces in "this week
        // midnight".
        String logUri = DeviceUriUtil.getSign_in_log() + "?started_at=this+week+midnight";
        AsyncHttpClient asyncHttpClient = AsyncHttpClient.getInstance();
        asyncHttpClient.get(logUri, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.showToast("出错了~检查下网络吧!");
            }

            @Override
            public void onSuccess(String str, Headers headers, Response response) {
                Type signType = new TypeToken<ArrayList<SignInlog>>() {
                }.getType();
                // Parses the body as a JSON array of SignInlog; a null result skips all marking.
                signInlogs = gson.fromJson(str, signType);
                if (signInlogs != null) {
                    time = signInlogs.size();
                    // The branches mark exactly the positions whose dayNum label is among the
                    // first time sign-ins. For example, time 3 marks positions 0, 2 and 4 (first
                    // to third), and time 5 also adds position 1 (fifth). A count of 0 or above 7
                    // marks nothing, and no branch here clears the image.
                    if (time != 0) {
                        if (time == 1) {
                            if (position == 0) {
                                holder.gained.setBackgroundResource(R.drawable.gained);
                                return;
                            }
                        } else if (time == 2) {
                            if (position == 0 || position == 2) {
                                holder.gained.setBackgroundResource(R.drawable.gained);
                            }
                        } else if (time == 3) {
                            if (position == 0 || position == 2 || position == 4) {
                                holder.gained.setBackgroundResource(R.drawable.gained);
                            }
                        } else if (time == 4) {
                            if (position == 0 || position == 2 || position == 4 || position == 6) {
                                holder.gained.setBackgroundResource(R.drawable.gained);
                            }
                        } else if (time == 5) {
                            if (position == 0 || position == 1 || position == 2 || position == 4 || position == 6) {
                                holder.gained.setBackgroundResource(R.drawable.gained);
                            }
                        } else if (time == 6) {
                            if (position == 0 || position == 1 || position == 2 || position == 3 || position == 4 || position == 6) {
                                holder.gained.setBackgroundResource(R.drawable.gained);
                            }
                        } else if (time == 7) {
                            // At seven, every row is marked.
                            holder.gained.setBackgroundResource(R.drawable.gained);
                        }
                    }
                }
            }
        });

        // The reward is divided by 100.0f and turned into text, so 150 shows as 1.5.
        holder.times.setText(dayNum.get(position));
        holder.numb1.setText(signInes.get(position).getReward() / 100.0f + "");
    }

    @Override
    public int getItemCount() {
        return signInes.size();
    }

    public class SignInHolder extends RecyclerView.ViewHolder {
        /**
         * Hides RecyclerView.ViewHolder.itemView with the same view cast to RelativeLayout, so the
         * layout root must be one.
         */
        RelativeLayout itemView;
        private final TextView times;


        private final ImageView gained;
        private final TextView numb1;

        public SignInHolder(View itemView) {
            super(itemView);
            this.itemView = (RelativeLayout) itemView;
            gained = (ImageView) itemView.findViewById(R.id.gained);       //是否领取
            numb1 = (TextView) itemView.findViewById(R.id.num1);         //领取的钱数
            times = (TextView) itemView.findViewById(R.id.times);       //领取的天次数
        }
    }
}
