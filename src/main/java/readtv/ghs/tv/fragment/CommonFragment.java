/*
 * Shows the tiles in a two-row horizontal staggered grid and starts or stops the adapter's player
 * based on whether the first item is in view, whether the page is visible, and network changes.
 * Tiles arrive through the arguments built by newInstance, are read in onCreate, get a layout type
 * from their rows and cols in init, and then go to CommonAdapter. The flag canPlay is shared: the
 * scroll listener, the network receiver and scrollToPosition write it, and handlePlayer,
 * setUserVisibleHint and onResume read it. The receiver is registered in onResume and unregistered
 * in onPause, so those two calls must stay paired.
 */
package readtv.ghs.tv.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import readtv.ghs.tv.R;
import readtv.ghs.tv.adapter.CommonAdapter;
import readtv.ghs.tv.model.Tile;
import readtv.ghs.tv.util.ToastUtils;
import readtv.ghs.tv.widget.FocusCardView;
import readtv.ghs.tv.widget.MRecyclerView;

/**
 * 大屏幕推荐位的fragment
 */
public class CommonFragment extends BaseFragment{
    /**
     * Number of rows in the horizontal grid; each tile spans one or two of them.
     */
    public static final int SPAN_COUNT = 2;

    private ArrayList<Tile> tiles = new ArrayList<>();
    private MRecyclerView recyclerView;
    private StaggeredGridLayoutManager layoutManager;
    private CommonAdapter panicAdapter;
    private View view;
    /**
     * Last value given to setUserVisibleHint; onResume checks it so that a page that is not shown
     * does not start the player.
     */
    private boolean isVisible;

    /**
     * Starts false, so onResume starts nothing until a scroll callback, a network event or
     * scrollToPosition(0) sets it.
     */
    private boolean canPlay;


    //网络变化监听
    private boolean isNetWorkCon = true;
    /**
     * Created on the thread that builds the fragment and bound to that thread's Looper; the
     * delayed stop runs there, and reconnecting clears every pending message with
     * removeCallbacksAndMessages(null).
     */
    private Handler handler = new Handler();
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectMgr = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkinfo = connectMgr.getActiveNetworkInfo();
            // No active network: the player is not stopped at once but 10*1000 ms later, so it
            // keeps running for ten seconds. Each such broadcast posts another delayed stop.
            if (networkinfo == null) {
                ToastUtils.showToast("网络不给力~");
                isNetWorkCon = false;
                canPlay = true;
                if(panicAdapter != null){
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            panicAdapter.playerStop();
                        }
                    },10*1000);
                }
            }
            // Runs only after a drop was seen, so connectivity broadcasts that arrive while
            // already connected do nothing.
            if (!isNetWorkCon && networkinfo != null) {
                ToastUtils.showToast("网络已连接~");
                isNetWorkCon = true;
                canPlay = true;
                // The stop still pending from the drop would stop the player started here.
                handler.removeCallbacksAndMessages(null);
                if(panicAdapter != null){
                    panicAdapter.playerStart();
                }

            }
        }
    };
    /**
     * Built once in the constructor with CONNECTIVITY_ACTION and reused for every registerReceiver
     * call in onResume.
     */
    IntentFilter networkFilter;


    /**
     * The tiles go into the fragment's arguments under the key "tiles", which onCreate reads back.
     */
    public static CommonFragment newInstance(ArrayList<Tile> tiles) {
        CommonFragment fragment = new CommonFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("tiles", tiles);
        fragment.setArguments(args);
        return fragment;
    }

    public CommonFragment() {
        networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, tiles stays the empty list from its field initializer and the grid
        // shows nothing.
        if (getArguments() != null) {
            tiles = getArguments().getParcelableArrayList("tiles");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_common, container, false);
        init(view);
        return view;
    }


    private void init(View view) {
        recyclerView = (MRecyclerView) view.findViewById(R.id.rv_panic);
        recyclerView.requestFocus();
        layoutManager = new StaggeredGridLayoutManager(SPAN_COUNT, StaggeredGridLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        // Maps the size of each tile to a type: rows 1 and cols 1 give 1, rows 1 and cols 2 give
        // 2, rows 2 and cols 1 give 3, rows 2 and cols 2 give 4. For example, a tile with rows 2
        // and cols 1 gets type 3; any other combination keeps its existing type.
        for (int i=0; i < tiles.size(); i++) {
            Tile ad = tiles.get(i);
            switch (ad.getRows()) {
                case 1://高小
                    if (ad.getCols() == 1) {
                        ad.setType(1);
                    } else if (ad.getCols() == 2) {
                        ad.setType(2);
                    }
                    break;
                case 2://高大
                    if (ad.getCols() == 1) {
                        ad.setType(3);
                    } else if (ad.getCols() == 2) {
                        ad.setType(4);
                    }
                    break;
            }
        }
        // Created only after every tile has its type, because setAds receives the same list.
        panicAdapter = new CommonAdapter(getActivity(), layoutManager);
        panicAdapter.setAds(tiles);
        recyclerView.setAdapter(panicAdapter);
        addListener();
    }

    private void addListener() {
        // Both callbacks apply the same rule. findFirstVisibleItemPositions returns one position
        // per span, and canPlay becomes true only when span 0 starts at position 0. For example,
        // if span 0 starts at position 3, canPlay becomes false and the player stops.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (layoutManager != null) {
                    int[] p = layoutManager.findFirstVisibleItemPositions(null);
                    if (p != null && p.length > 0 && p[0] == 0) {
                        canPlay = true;
                    } else {
                        canPlay = false;
                    }
                    handlePlayer();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if(layoutManager != null){
                    int[] p = layoutManager.findFirstVisibleItemPositions(null);
                    if(p != null && p.length > 0 && p[0] == 0){
                        canPlay = true;
                    }else{
                        canPlay = false;
                    }
                    handlePlayer();
                }
            }
        });
    }

    /**
     * Called on every scroll callback, so playerStart or playerStop can run many times during a
     * single scroll.
     */
    private void handlePlayer(){
        if(panicAdapter != null){
            if(canPlay){
                panicAdapter.playerStart();
            }else{
                panicAdapter.playerStop();
            }
        }
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        if(isVisibleToUser){
            if(panicAdapter != null && canPlay){
                panicAdapter.playerStart();
            }
        }else{
            if(panicAdapter != null){
                panicAdapter.playerStop();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts playback only when the page is both visible and allowed to play, then begins
        // listening for network changes.
        if(panicAdapter != null && isVisible && canPlay) {
            panicAdapter.playerStart();
        }
        getContext().registerReceiver(networkReceiver, networkFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the registration in onResume.
        getContext().unregisterReceiver(networkReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the player on every stop, whatever the flags say.
        if(panicAdapter != null){
            panicAdapter.playerStop();
        }
    }



    @Override
    public boolean findNextTargetDown() {
        boolean flag = true;
        if (layoutManager == null) {
             return true;
        }else{
            if(layoutManager.getFocusedChild() == null){
                return true;
            }
            View viewL = layoutManager.getFocusedChild();
            if(viewL instanceof LinearLayout){
                View ViewChild = ((LinearLayout)viewL).getFocusedChild();
                if(ViewChild.getId() == R.id.fcv_good_video){
                    flag = true;
                }else {
                    return false;
                }
            }else{
                View view = layoutManager.getFocusedChild().focusSearch(View.FOCUS_DOWN);
                flag = view instanceof FocusCardView;
            }
        }
        return flag;
    }

    @Override
    public boolean findNextTargetLeft() {
        // Always false, as are findNextTargetUp and findNextTargetRight.
        return false;
    }

    @Override
    public boolean findNextTargetUp() {
        return false;
    }

    @Override
    public boolean findNextTargetRight() {
        return false;
    }

    @Override
    public void scrollToPosition(int position) {
        // layoutManager is set in init together with recyclerView, so checking recyclerView covers
        // both. Only position 0 enables and starts playback here; for any other position canPlay
        // is left to the scroll listener.
        if(recyclerView != null){
            recyclerView.setSavePosition(position);
            layoutManager.scrollToPosition(position);
            if (position == 0) {
                canPlay = true;
                if(panicAdapter != null){
                    panicAdapter.playerStart();
                }
            }
        }
    }

}
