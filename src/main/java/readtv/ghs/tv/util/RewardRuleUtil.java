/*
 * Keeps one process-wide copy of the reward rules held on the server. initRewardRule starts an
 * async GET and, on a successful response, parses the JSON array into RewardRule objects and
 * stores them. Until that callback has run, getRewardRules returns null and isHasReward returns
 * false.
 */
package readtv.ghs.tv.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Response;

import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.http.AsyncHttpClient;
import readtv.ghs.tv.model.RewardRule;
import readtv.ghs.tv.url.VariantUriUtil;

public class RewardRuleUtil {

    private static RewardRuleUtil instance;
    private boolean                 hasReward;
    private ArrayList<RewardRule>   rewardRules;

    /**
     * 获取单例
     */
    public static RewardRuleUtil getInstance() {
        if (instance == null) {
            synchronized (RewardRuleUtil.class) {
                if (instance == null) {
                    instance = new RewardRuleUtil();
                }
            }
        }
        return instance;
    }

    public void initRewardRule() {
        AsyncHttpClient asyncHttpClient = AsyncHttpClient.getInstance();
        String rule_url = VariantUriUtil.getChannel_view_rule();
        // An empty variant URL falls back to the one stored in preferences under the same key
        // name.
        if (StringUtil.isNullOrEmpty(rule_url)) {
            rule_url = PreferencesManager.getInstance().getString(VariantUriUtil.channel_view_rule, "");
        }
        asyncHttpClient.get(rule_url, new AsyncHttpClient.CallBack() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onSuccess(String data, Headers headers, Response response) {
                if (response.isSuccessful()) {
                    Type type = new TypeToken<ArrayList<RewardRule>>() {
                    }.getType();
                    // Gson may return null here, for example for an empty body, so callers of
                    // getRewardRules must handle null.
                    rewardRules = new Gson().fromJson(data, type);
                    setRewardRules(rewardRules);
                    // The flag is only ever set to true, never back to false. A later empty or
                    // null result leaves it true while the list itself is replaced.
                    if (rewardRules != null && rewardRules.size() > 0) {
                        hasReward = true;
                    }
                }
            }
        });
    }

    public ArrayList<RewardRule> getRewardRules() {
        return rewardRules;
    }

    public void setRewardRules(ArrayList<RewardRule> rewardRules) {
        this.rewardRules = rewardRules;
    }

    public boolean isHasReward() {
        return hasReward;
    }
}
