/*
 * Shows a horizontally scrolling list of flow cards handed over by the starting Intent. initView
 * first pulls the parcelable list out of the extras, then builds the title bar and binds the list
 * to MyFlowAdapter. The adapter's key listener sends the list back to its start when the left key
 * is pressed.
 */
package readtv.ghs.tv.activity;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;

import readtv.ghs.tv.BaseActivity;
import readtv.ghs.tv.R;
import readtv.ghs.tv.adapter.MyFlowAdapter;
import readtv.ghs.tv.model.MyFlowCardEntry;
import readtv.ghs.tv.util.TitleController;

/**
 * Description: 我的流量
 */
public class MyFlowActivity extends BaseActivity {
    private RecyclerView rvFlowList;
    private ArrayList<MyFlowCardEntry> myFlowList;

    @Override
    public void initView() {
        setContentView(R.layout.activity_my_flow);
        // Must run before the adapter is built, since MyFlowAdapter receives myFlowList as it
        // stands at that point.
        initData();

        titleController = new TitleController(this);
        titleController.titleEntrust(findViewById(R.id.top_hint));
        rvFlowList = (RecyclerView) findViewById(R.id.rv_flowList);
        rvFlowList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        MyFlowAdapter adapter = new MyFlowAdapter(this, myFlowList, new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    rvFlowList.smoothScrollToPosition(0);
                }
                // Returning false leaves the key event unconsumed, so normal focus movement still
                // happens after the scroll starts.
                return false;
            }
        });

        rvFlowList.setAdapter(adapter);
    }

    @Override
    public void initListener() {

    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    private void initData() {
        Intent intent = getIntent();
        // Null when the starting Intent carries no "myFlowList" extra.
        myFlowList = intent.getParcelableArrayListExtra("myFlowList");
    }

}
