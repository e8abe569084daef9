/*
 * Lists the user's bought lottery tickets as horizontal cards from a list passed in the intent.
 * The first card is a fixed card from lottery_ticket_qrcode_card, and each later card shows one
 * ticket: issue, buy and draw dates, its seven numbers, its code and, once the rule carries a
 * winning number, those numbers with a won or lost mark; otherwise a mask covers the card. The
 * first ticket card requests focus when bound and consumes D-pad LEFT.
 */
package readtv.ghs.tv.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import readtv.ghs.tv.BaseActivity;
import readtv.ghs.tv.R;
import readtv.ghs.tv.model.LotteryBoughtLogEntry;
import readtv.ghs.tv.util.LogUtil;
import readtv.ghs.tv.util.TimeUtil;
import readtv.ghs.tv.util.TitleController;
import readtv.ghs.tv.widget.FocusCardView;
import readtv.ghs.tv.widget.MRecyclerView;

public class MyLotteryTicketActivity extends BaseActivity {
	MRecyclerView ticketList;

	/**
	 * Read from the intent in onCreate; the adapter holds this same list.
	 */
	private ArrayList<LotteryBoughtLogEntry> entries;

	@Override
	public void initView(){
		setContentView(R.layout.activity_my_lottery_ticket);
		titleController = new TitleController(this);
		titleController.titleEntrust(findViewById(R.id.top_hint));
		ticketList = (MRecyclerView) findViewById(R.id.mrv_lotteryList);
		ticketList.setAdapter(new TicketAdapter(this, entries));
		ticketList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
	}

	@Override
	public void initListener(){

	}

	@Override
	protected void onCreate(final Bundle savedInstanceState){
		// The extra must be present, since the log line calls toString on the list. entries is
		// assigned before super.onCreate, and initView hands it to the adapter.
		entries = (ArrayList<LotteryBoughtLogEntry>) getIntent().getSerializableExtra("LotteryBoughtLogEntries");
		LogUtil.d("MyLotteryTicketActivity", "数据---" + entries.toString());
		super.onCreate(savedInstanceState);
	}

	/**
	 * Item 0 is the fixed card and item p, for p of 1 or more, shows tickets[p - 1]; with three
	 * tickets there are four items, and item 2 shows ticket 1.
	 */
	class TicketAdapter extends RecyclerView.Adapter {
		private Context context;
		private final static int qrViewType = 0;
		private final static int ticketViewType = 1;
		private ArrayList<LotteryBoughtLogEntry> tickets;

		public TicketAdapter(Context context, ArrayList<LotteryBoughtLogEntry> entries){
			this.context = context;
			tickets = entries;
		}

		private LotteryBoughtLogEntry getTicketAt(int i){
			return tickets.get(i);
		}

		@Override
		public int getItemCount(){
			return tickets.size() + 1;
		}

		@Override
		public int getItemViewType(int position){
			if (position == 0)
				return qrViewType;
			return ticketViewType;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
			RecyclerView.ViewHolder viewHolder = null;
			View view = null;
			switch (viewType) {
				case qrViewType:
					view = LayoutInflater.from(context).inflate(R.layout.lottery_ticket_qrcode_card, null);
					viewHolder = new QrCodeViewHolder(view);
					break;
				case ticketViewType:
					view = LayoutInflater.from(context).inflate(R.layout.my_lottery_ticket_card, null);
					viewHolder = new TicketViewHolder(view);

					break;
			}
			return viewHolder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
			TicketViewHolder ticketViewHolder;
			String[] redNumsOfTicket;
			String[] winNumbers;
			LotteryBoughtLogEntry data;

			// The fixed card needs no binding.
			if (position == 0)
				return;
			ticketViewHolder = (TicketViewHolder) holder;

			data = getTicketAt(position - 1);

			// Only the first ticket card requests focus and consumes LEFT on key-down. Every other
			// position clears the key listener because holders are reused, and a holder once bound
			// at position 1 would otherwise keep blocking LEFT.
			if (position == 1) {
				ticketViewHolder.itemView.requestFocus();
				ticketViewHolder.itemView.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event){
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
								return true;
							}
						}
						return false;
					}
				});
			} else {
				ticketViewHolder.itemView.setOnKeyListener(null);
			}
			LogUtil.d("MyLotteryTicketActivity", "加载彩票----" + position);
			ticketViewHolder.issueText.setText(data.getLottery().getLottery_rule().getIssue_number() + "期");
			// Only the part of webTime2Date's result before the first space is shown.
			ticketViewHolder.buyDateText.setText("购买日期：" + TimeUtil.getInstance().webTime2Date(data.getLottery().getBought_at()).split(" ")[0]);
			ticketViewHolder.drawDateText.setText("开奖日期：" + TimeUtil.getInstance().webTime2Date(data.getLottery().getLottery_rule().getAnnounces_date()).split(" ")[0]);
			// Red numbers are comma-separated: children 0 to 5 get the first six values and child
			// 6 the blue number, so the string needs at least six values and the row at least
			// seven children.
			redNumsOfTicket = data.getLottery().getRed_numbers().split(",");
			for (int i = 0; i < 7; i++) {
				TextView childAt = (TextView) ticketViewHolder.ticketNumbersLayout.getChildAt(i);
				if (i == 6)
					childAt.setText(data.getLottery().getBlue_number());
				else
					childAt.setText(redNumsOfTicket[i]);
			}

			/**
			 * 彩票密码
			 */
			if (data != null && data.getLottery() != null && data.getLottery().getCode() != null)
				ticketViewHolder.codeText.setText(data.getLottery().getCode());
			else
				ticketViewHolder.codeText.setVisibility(View.GONE);

			// A null win number selects the masked state: the tip and the winning row are hidden
			// and the mask is shown.
			if (data.getLottery().getLottery_rule().getWin_number() == null) {
				ticketViewHolder.tipImage.setVisibility(View.GONE);
				ticketViewHolder.winNumbersLayout.setVisibility(View.GONE);
				ticketViewHolder.maskView.setVisibility(View.VISIBLE);
				ticketViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v){
					}
				});
			} else {
				// The winning string needs at least seven comma-separated values, one for each
				// child of the row, in order.
				winNumbers = data.getLottery().getLottery_rule().getWin_number().split(",");
				for (int i = 0; i < 7; i++) {
					TextView childAt = (TextView) ticketViewHolder.winNumbersLayout.getChildAt(i);
					childAt.setText(winNumbers[i]);
				}
				// is_won picks the lottery_won or lottery_lose background.
				if (data.getLottery().is_won()) {
					ticketViewHolder.wonView.setBackgroundDrawable(getResources().getDrawable(R.drawable.lottery_won));
				} else {
					ticketViewHolder.wonView.setBackgroundDrawable(getResources().getDrawable(R.drawable.lottery_lose));
				}
				// Both branches set the tip, winning row and mask visibility, so a reused holder
				// shows the state of its new ticket.
				ticketViewHolder.tipImage.setVisibility(View.VISIBLE);
				ticketViewHolder.winNumbersLayout.setVisibility(View.VISIBLE);
				ticketViewHolder.maskView.setVisibility(View.GONE);
				ticketViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v){
					}
				});
			}
		}

		/**
		 * Holds no fields; the card's content comes from its layout.
		 */
		private class QrCodeViewHolder extends RecyclerView.ViewHolder {
			public QrCodeViewHolder(View itemView){
				super(itemView);
				((FocusCardView) itemView).setType(7);
			}
		}

		/**
		 * Keeps the views of one ticket card so binding does not search the layout again.
		 */
		private class TicketViewHolder extends RecyclerView.ViewHolder {
			private TextView issueText;
			private ImageView tipImage;
			private LinearLayout winNumbersLayout;
			private LinearLayout ticketNumbersLayout;
			private TextView buyDateText;
			private TextView drawDateText;
			private View maskView;
			private TextView codeText;
			private View wonView;

			public TicketViewHolder(View itemView){
				super(itemView);
				((FocusCardView) itemView).setType(7);
				issueText = (TextView) itemView.findViewById(R.id.tv_lottery);
				tipImage = (ImageView) itemView.findViewById(R.id.img_tip);
				winNumbersLayout = (LinearLayout) itemView.findViewById(R.id.ll_lottery_ticket_num);
				ticketNumbersLayout = (LinearLayout) itemView.findViewById(R.id.ll_my_lottery_ticket_num);
				buyDateText = (TextView) itemView.findViewById(R.id.tv_buy_date);
				drawDateText = (TextView) itemView.findViewById(R.id.tv_lottery_date);
				maskView = itemView.findViewById(R.id.view_mask);
				codeText = (TextView) itemView.findViewById(R.id.tv_my_lottery_num);
				wonView = itemView.findViewById(R.id.view_is_won);

			}
		}
	}
}
