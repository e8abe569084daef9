/*
 * Shows ranking tiles in a two-row horizontal staggered grid and pairs each tile, by index, with a
 * rank badge drawable. Tiles come from the arguments under the key "category", are read in
 * onCreate, and initView gives them a layout type and a badge before handing both lists to
 * RankAdapter. The fragment has no player or network handling; besides layout, it only answers
 * BaseFragment's focus questions and scrolls to a position on request.
 */
package readtv.ghs.tv.fragment;

import android.os.Bundle;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import readtv.ghs.tv.R;
import readtv.ghs.tv.adapter.RankAdapter;
import readtv.ghs.tv.model.Tile;
import readtv.ghs.tv.widget.FocusCardView;
import readtv.ghs.tv.widget.MRecyclerView;

/**
 * 排行榜的fragment
 */
public class RankFragment extends BaseFragment {

    private ArrayList<Tile> tiles = new ArrayList<>();
    private MRecyclerView rankRecyclerView;
    private RankAdapter rankAdapter;
    private StaggeredGridLayoutManager layoutManager;

    /**
     * Drawable ids for the badges, where index i belongs to tile i; filled in initView.
     */
    private List tables = new ArrayList();
    /**
     * Ten badges, so initView, which reads tables_img[i] for each tile, needs the tile list to
     * hold at most ten entries.
     */
    private int[] tables_img = {R.drawable.rank_top1, R.drawable.rank_top2, R.drawable.rank_top3, R.drawable.rank_top4,
            R.drawable.rank_top5, R.drawable.rank_top6, R.drawable.rank_top7, R.drawable.rank_top8,
            R.drawable.rank_top9, R.drawable.rank_top10};

    public static RankFragment newInstance(ArrayList<Tile> ads) {
        RankFragment fragment = new RankFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("category", ads);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            tiles = getArguments().getParcelableArrayList("category");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rank, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        rankRecyclerView = (MRecyclerView) view.findViewById(R.id.rank_container);
        rankRecyclerView.requestFocus();
        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL);
        rankRecyclerView.setLayoutManager(layoutManager);
        for (int i=0; i < tiles.size(); i++) {
            // i always equals the current size of tables, so add(i, ...) appends in tile order.
            tables.add(i, tables_img[i]);
            Tile ad = tiles.get(i);
            // Same size-to-type mapping as CommonFragment: rows 1 gives types 1 or 2 and rows 2
            // gives types 3 or 4, depending on whether cols is 1 or 2.
            switch (ad.getRows()) {
                case 1:
                    if (ad.getCols() == 1) {
                        ad.setType(1);
                    } else if (ad.getCols() == 2) {
                        ad.setType(2);
                    }
                    break;
                case 2:
                    if (ad.getCols() == 1) {
                        ad.setType(3);
                    } else if (ad.getCols() == 2) {
                        ad.setType(4);
                    }
                    break;
            }
        }
        // Types and badges are filled before the adapter receives the lists.
        rankAdapter = new RankAdapter(getContext(), layoutManager);
        rankAdapter.setTiles(tiles);
        rankAdapter.setTables(tables);
        rankRecyclerView.setAdapter(rankAdapter);
    }

    @Override
    public boolean findNextTargetDown() {
        boolean flag = true;
        if (layoutManager == null){
            return false;
        }else{
            View viewL = layoutManager.getFocusedChild();
            if(viewL instanceof LinearLayout){
                return true;
            }else{
                if(layoutManager.getFocusedChild() == null){
                    return true;
                }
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
        if(rankRecyclerView != null){
            // The position is recorded in the recycler view before scrolling; unlike
            // CommonFragment, no playback is triggered.
            rankRecyclerView.setSavePosition(position);
            layoutManager.scrollToPosition(position);
        }
    }
}
