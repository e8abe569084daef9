/*
 * Shows, in a horizontal list, the shopping card entries passed in the intent extras as a
 * parcelable array, with a placeholder entry of id -1 inserted at the front. initData fills the
 * list first in onCreate, and initView reads that list, so it must not run earlier. Pressing left
 * on an item scrolls back to the first position. Clicks on either of two ids open another screen,
 * then this activity finishes.
 */
package readtv.ghs.tv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import readtv.ghs.tv.BaseActivity;
import readtv.ghs.tv.R;
import readtv.ghs.tv.adapter.MyCardBagAdapter;
import readtv.ghs.tv.model.ShoppingCardEntry;
import readtv.ghs.tv.util.LogUtil;
import readtv.ghs.tv.util.TitleController;
import readtv.ghs.tv.widget.MRecyclerView;

public class MyCardBagActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "TAG";
    private MRecyclerView rvCardList;
    private List<ShoppingCardEntry> listShoppingCardEntry;
    private MyCardBagAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initData();
        setContentView(R.layout.activity_my_card_bag);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initView() {
         titleController = new TitleController(this);
        titleController.titleEntrust(findViewById(R.id.top_hint));
        rvCardList = (MRecyclerView) findViewById(R.id.rv_cardList);
        // The placeholder takes index 0, so real entries start at index 1 in the adapter.
        listShoppingCardEntry.add(0,new ShoppingCardEntry());
        listShoppingCardEntry.get(0).setId(-1);
        adapter = new MyCardBagAdapter(this, listShoppingCardEntry, new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Left key smoothly scrolls to the first item; returning false lets normal focus
                // movement still happen.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    rvCardList.smoothScrollToPosition(0);
                }
                return false;
            }
        });


        rvCardList.setAdapter(adapter);

        rvCardList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

    }

    @Override
    public void initListener() {
    }

    private void initData() {
        Bundle bundle = getIntent().getExtras();
            Parcelable[] array = bundle.getParcelableArray("shoppingCardEntry");
        LogUtil.i(TAG, "entries" + array);
        // A missing array gives an empty list, leaving only the placeholder.
        if (array != null) {
            listShoppingCardEntry = new ArrayList<>(array.length);
            // Each element is cast to ShoppingCardEntry as it is copied into the list.
            for (Parcelable p : array) {
                listShoppingCardEntry.add((ShoppingCardEntry) p);
            }
        } else {
            listShoppingCardEntry = new ArrayList<>(0);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.user_fund:
                intent = new Intent(this, FundDetailActivity.class);
                startActivity(intent);
                break;
            case R.id.home_img_setting:
                intent = new Intent(this, SettingActivity.class);
                startActivity(intent);
                break;
        }
        // Runs for every click, including ids matched by neither case.
        finish();
    }
}
