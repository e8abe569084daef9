/*
 * Shows a paged list of fund change records fetched over HTTP. onCreate requests the first page,
 * and setData parses the JSON body with Gson into FundChangeLog objects and hands them to the
 * inner adapter, which draws amounts stored in cents as yuan. The response's link header supplies
 * the previous and next page URLs. They are stored as tags on the two buttons, and onClick
 * requests whatever URL the clicked button's tag holds. Before any data arrives the tags are null,
 * so requestFundChangeLog falls back to a URL it builds itself.
 */
package readtv.ghs.tv.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Response;

import readtv.ghs.tv.BaseActivity;
import readtv.ghs.tv.Constants;
import readtv.ghs.tv.R;
import readtv.ghs.tv.http.AsyncHttpClient;
import readtv.ghs.tv.model.FundChangeLog;
import readtv.ghs.tv.url.DeviceUriUtil;
import readtv.ghs.tv.util.LogUtil;
import readtv.ghs.tv.util.TimeUtil;
import readtv.ghs.tv.util.TitleController;
import readtv.ghs.tv.util.ToastUtils;
import readtv.ghs.tv.widget.MRecyclerView;

public class FundDetailActivity extends BaseActivity implements View.OnClickListener,
		View.OnFocusChangeListener {
	private static final String TAG = "FundDetailActivity";
	private Button btnLastPage;
	private Button btnNextPage;
	/**
	 * Custom RecyclerView subclass; the inner adapter also calls it to scroll back to the top.
	 */
	private MRecyclerView rvFundDetail;
	private List<FundChangeLog> fundChangeLogs;
	private FundChangeLogAdapter fundChangeLogAdapter;
	/**
	 * Only read in this class, so the first request is always page 0 and the fallback URL is
	 * always page 1.
	 */
	private int pageIndex = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_fund_detail);
		super.onCreate(savedInstanceState);
		// First page: page 0 with the page size from Constants.
		String url = DeviceUriUtil.getDevice_fund_change_log() + "?page=" + pageIndex + "&pageSize=" + Constants.FUND_DETAIL_PAGESIZE;
		requestFundChangeLog(url);
	}

	@Override
	public void initView() {
		titleController = new TitleController(this);
		titleController.titleEntrust(findViewById(R.id.top_hint));
		btnLastPage = (Button) findViewById(R.id.btn_lastPage);
		btnNextPage = (Button) findViewById(R.id.btn_nextPage);
		rvFundDetail = (MRecyclerView) findViewById(R.id.rv_fundDetail);
		fundChangeLogAdapter = new FundChangeLogAdapter(this,new ArrayList<FundChangeLog>());
		rvFundDetail.setAdapter(fundChangeLogAdapter);
		rvFundDetail.setLayoutManager(new LinearLayoutManager(this));
	}

	@Override
	public void initListener() {
		btnLastPage.setOnClickListener(this);
		btnNextPage.setOnClickListener(this);
		btnLastPage.setOnFocusChangeListener(this);
		btnNextPage.setOnFocusChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_lastPage:
		case R.id.btn_nextPage:
			// Both buttons share one path: the tag is the URL taken from the link header. A null
			// tag (no header seen yet) makes requestFundChangeLog build a fallback URL.
			requestFundChangeLog((String)v.getTag());
			break;

		default:
			break;
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Visual focus feedback for the remote control: the background drawable is swapped rather
		// than relying on a state selector.
		if (hasFocus) {
			v.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.fund_detail_btn_has_focus));
		} else {
			v.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.fund_detail_btn_not_focus));
		}

	}

	private void requestFundChangeLog(String url) {
		AsyncHttpClient client = AsyncHttpClient.getInstance();
		// Fallback for a button with no tag yet: page pageIndex+1, which is page 1, with a fixed
		// page size of 10 instead of the Constants value.
		if(url == null){
			url = DeviceUriUtil.getDevice_fund_change_log() + "?page=" + (pageIndex+1) + "&pageSize=10";
		}
		client.get(url,
				new AsyncHttpClient.CallBack() {

					@Override
					public void onFailure(Call call, IOException e) {
						// On a network failure the list and buttons keep their previous state;
						// only a toast and an analytics event result.
						ToastUtils.showToast("出错了~检查下网络吧");
						MobclickAgent.onEvent(FundDetailActivity.this, "exceptionHTTP");
					}

					@Override
					public void onSuccess(String content, Headers headers,
							Response response) {
						LogUtil.i(TAG, "requestFundChangeLog content--"+content);
						// OkHttp treats codes 200 to 299 as successful; any other status is
						// dropped without feedback.
						if (response.isSuccessful()) {
							setData(headers, content);
						}
					}

				});
	}

	/**
	 * Replaces the shown page and rewires the paging buttons from the link header of the same
	 * response.
	 */
	private void setData(Headers headers, String content) {
		LogUtil.i(TAG, "requestFundChangeLog headers--"+headers.toString());
		Gson gson = new Gson();
		Type type = new TypeToken<List<FundChangeLog>>() {
		}.getType();
		fundChangeLogs = gson.fromJson(content, type);
		// A null result (Gson returns null for empty input) or an empty array leaves the old page,
		// tags and listeners untouched.
		if (fundChangeLogs != null && fundChangeLogs.size() != 0) {
			fundChangeLogAdapter.setData(fundChangeLogs);
			// Listeners are cleared first so a button stays inert unless this response offers its
			// relation; on the last page, with no "next" entry, the next button does nothing.
			btnLastPage.setOnClickListener(null);
			btnNextPage.setOnClickListener(null);
			if(headers.get("link") != null){
			// Each comma-separated entry looks like </fund?page=2>; rel="next", which yields uri
			// /fund?page=2 and state next.
			String[] links = headers.get("link").split(",");
			for(String link:links){
				Pattern pattern = Pattern.compile("\"[^\"]*\"");
				Matcher matcher = pattern.matcher(link);
				String state = null;
				// Keeps only the last quoted value in the entry, which is the rel value in the
				// format above.
				while(matcher.find()){
					state = matcher.group().replace("\"", "");
				}
				pattern = Pattern.compile("<(.*?)>");
				matcher = pattern.matcher(link);
				String uri = null;
				// Keeps the last angle-bracketed value, with the brackets stripped.
				while(matcher.find()){
					uri = matcher.group().replace("<", "").replace(">", "");
				}
				
				if("previous".equals(state)){
					btnLastPage.setTag(uri);
					btnLastPage.setOnClickListener(this);
				}
				if("next".equals(state)){
					btnNextPage.setTag(uri);
					btnNextPage.setOnClickListener(this);
				}
			}
			}
		}

	}

	/**
	 * Holds a reference to whatever list it is given; setData swaps that reference and redraws
	 * every row.
	 */
	private class FundChangeLogAdapter extends
			RecyclerView.Adapter<FundChangeLogAdapter.ItemViewHolder> {

		private Context context;
		private List<FundChangeLog> fundChangeLogs;

		public FundChangeLogAdapter(Context context,
				List<FundChangeLog> fundChangeLogs) {
			super();
			this.context = context;
			this.fundChangeLogs = fundChangeLogs;
		}

		@Override
		public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ItemViewHolder(LayoutInflater.from(context).inflate(
					R.layout.fund_change_log_item, null));
		}

		public void setData(List<FundChangeLog> fundChangeLogs) {
			this.fundChangeLogs = fundChangeLogs;
			notifyDataSetChanged();
		}

		@Override
		public void onBindViewHolder(ItemViewHolder holder, int position) {
			FundChangeLog fundChangeLog = getItem(position);
			holder.tvTransactionDetails.setText(fundChangeLog.getDescription());
			
			// Balance is a signed amount in cents. For example, 1200 gives "+¥12.0" and -250 gives
			// "-¥2.5"; zero counts as positive.
			if(fundChangeLog.getBalance() >= 0){
				holder.tvTransactionAmount.setText("+¥" + fundChangeLog.getBalance()/100f);
			}else{
				holder.tvTransactionAmount.setText("-¥" + Math.abs(fundChangeLog.getBalance())/100f);
			}
			
			// Keeps only the text before the first space of the formatted time.
			holder.tvDate.setText(TimeUtil.getInstance().webTime2Date(fundChangeLog.getChanged_at()).split(" ")[0]);
			// Fund is also in cents and is shown without a sign prefix.
			holder.tvBalance.setText("¥"+fundChangeLog.getFund()/100f);
			// Set on every bind because holders are recycled. The two colours differ only in alpha
			// (0x00 transparent, 0xFF opaque), so a focused row shows a solid background.
			holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						v.setBackgroundColor(0x002D145C);
					} else {
						v.setBackgroundColor(0xFF2D145C);
					}
				}
			});
			// Whenever row 0 is bound, for example after a new page arrives, the list is scrolled
			// back to the top.
			if(position == 0){
				rvFundDetail.scrollToPosition(0);
			}
		}

		@Override
		public int getItemCount() {
			return fundChangeLogs.size();
		}

		public FundChangeLog getItem(int position) {
			return fundChangeLogs.get(position);
		}

		public class ItemViewHolder extends RecyclerView.ViewHolder {
			private TextView tvTransactionDetails;
			private TextView tvTransactionAmount;
			private TextView tvDate;
			private TextView tvBalance;

			public ItemViewHolder(View itemView) {
				super(itemView);
				tvTransactionDetails = (TextView) itemView
						.findViewById(R.id.tv_transactionDetails);
				tvTransactionAmount = (TextView) itemView
						.findViewById(R.id.tv_transactionAmount);
				tvDate = (TextView) itemView.findViewById(R.id.tv_date);
				tvBalance = (TextView) itemView.findViewById(R.id.tv_balance);
			}

		}
	}

}
