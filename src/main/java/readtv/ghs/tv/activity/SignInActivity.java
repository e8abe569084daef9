/*
 * Loads the sign-in reward rules from a server and lays them out in a two-row, horizontally
 * scrolling grid. initView sets up the title and the grid, then calls getSignInRule. That method
 * picks the request address, sends a GET and, on success, parses the JSON array into SignIn
 * objects. The entries are reordered before they reach SignInAdapter, so they read across the rows
 * rather than down the columns. A failed request only shows a toast and leaves the grid without an
 * adapter.
 */
package readtv.ghs.tv.activity;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Response;

import readtv.ghs.tv.BaseActivity;
import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.R;
import readtv.ghs.tv.adapter.SignInAdapter;
import readtv.ghs.tv.http.AsyncHttpClient;
import readtv.ghs.tv.model.SignIn;
import readtv.ghs.tv.url.VariantUriUtil;
import readtv.ghs.tv.util.StringUtil;
import readtv.ghs.tv.util.TitleController;
import readtv.ghs.tv.util.ToastUtils;

/**
 * 签到
 */

public class SignInActivity extends BaseActivity implements View.OnClickListener {
    private RecyclerView signInList;
    private String signInUri;
    SignInAdapter adapter;
    private Gson gson = new Gson();
    /**
     * Parsed server list, in server order.
     */
    private List<SignIn> signInes;
    /**
     * Reordered copy built for the grid's column-first filling.
     */
    private List<SignIn> anotherSignInes;
    private int time;

    @Override
    public void initView() {
        setContentView(R.layout.activity_sign_in);
        signInList = (RecyclerView) findViewById(R.id.sign_in_list);
        titleController = new TitleController(this);
        titleController.titleEntrust(findViewById(R.id.top_hint));
        // With two spans and horizontal orientation, positions fill each column top then bottom
        // before moving right, which is what the reorder in getSignInRule counts on.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2, RecyclerView.HORIZONTAL, false);
        signInList.setLayoutManager(layoutManager);
        getSignInRule();
    }


    @Override
    public void initListener() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case  R.id.user_fund:
                startActivity(new Intent(this, FundDetailActivity.class));
                finish();
                break;
            case  R.id.home_img_setting:
                startActivity(new Intent(this, SettingActivity.class));
                finish();
                break;
        }
    }

    public void getSignInRule(){
        signInUri = VariantUriUtil.getSign_in_reward_rule();
        if (StringUtil.isEmpty(signInUri)) {
            // Falls back to the address stored under "sign_in_reward_rule" when the variant source
            // gives none.
            signInUri = PreferencesManager.getInstance().getString("sign_in_reward_rule", "");
        }
        AsyncHttpClient client = AsyncHttpClient.getInstance();
        client.get(signInUri, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtils.showToast("出错了~检查下网络吧!");
            }

            @Override
            public void onSuccess(String content, Headers headers, Response response) {
                Type type = new TypeToken<ArrayList<SignIn>>() {
                }.getType();
                signInes = gson.fromJson(content,type);
                anotherSignInes = new ArrayList<SignIn>();
                setSignInes(signInes);
                // 两行网格按列排列，重排为 0,4,1,5,2,6,3，需要至少 7 条
                if(signInes != null && signInes.size() > 6){
                    // Traced through the grid: positions 0, 2, 4 and 6 hold entries 0, 1, 2 and 3
                    // and form the top row; positions 1, 3 and 5 hold entries 4, 5 and 6 and form
                    // the bottom row. Entries past index 6 are not shown, and with fewer than
                    // seven entries no adapter is set and the grid stays empty.
                    anotherSignInes.add(0, signInes.get(0));
                    anotherSignInes.add(1, signInes.get(4));
                    anotherSignInes.add(2, signInes.get(1));
                    anotherSignInes.add(3, signInes.get(5));
                    anotherSignInes.add(4, signInes.get(2));
                    anotherSignInes.add(5, signInes.get(6));
                    anotherSignInes.add(6, signInes.get(3));
                    adapter = new SignInAdapter(SignInActivity.this, anotherSignInes);
                    signInList.setAdapter(adapter);
                }
            }
        });
    }

    public void setSignInes(List<SignIn> signInes) {
        this.signInes = signInes;
    }


}
