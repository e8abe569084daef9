/*
 * Keeps one process-wide copy of the shopping-card rules. initCard fetches them as a JSON array
 * over an asynchronous GET and stores the parsed list, and getShoppingCardRules hands out that
 * same list object. GetShoppingCardRuleTask reads this list when it first creates its instance, so
 * initCard's response must have arrived by then.
 */
package readtv.ghs.tv.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Response;

import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.http.AsyncHttpClient;
import readtv.ghs.tv.model.ShoppingCardRule;
import readtv.ghs.tv.url.VariantUriUtil;

/**
 * 数据中心，存放一些本地可共用的数据
 */
public class DataCenter {

    private static final String TAG = "DataCenter";

    /**
     * 单例
     */
    private static DataCenter instance;

    //购物卡规则
    private List<ShoppingCardRule> shoppingCardRules;

    private DataCenter() {

    }

    public static DataCenter getInstance() {
        if (instance == null) {
            synchronized (DataCenter.class) {
                if (instance == null) {
                    instance = new DataCenter();
                }
            }

        }
        return instance;
    }

    public void setShoppingCardRules(List<ShoppingCardRule> shoppingCardRules) {
        this.shoppingCardRules = shoppingCardRules;
    }

    public List<ShoppingCardRule> getShoppingCardRules() {
        return shoppingCardRules;
    }

    public void clearData() {
        // Empties the shared list in place, so every holder of the same reference,
        // GetShoppingCardRuleTask included, sees it empty. A null list stays null.
        if (shoppingCardRules != null && shoppingCardRules.size() != 0) {
            shoppingCardRules.clear();
        }
    }

    /**
     * 获取购物卡信息
     */
    public void initCard() {
        String url = VariantUriUtil.getShopping_card_rule();
        // With no URL from VariantUriUtil, the URL saved in preferences under the
        // shopping_card_rule key is used instead.
        if (StringUtil.isNullOrEmpty(url)) {
            url = PreferencesManager.getInstance().getString(VariantUriUtil.shopping_card_rule, "");
        }
        AsyncHttpClient asyncHttpClient = AsyncHttpClient.getInstance();
        asyncHttpClient.get(url, new AsyncHttpClient.CallBack() {
            // A network failure is ignored, so any earlier rules stay in place, or null if none
            // were ever loaded.
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onSuccess(String json, Headers headers, Response response) {
                // Only a successful response replaces the rules. The parsed list replaces the
                // reference rather than refilling the old list.
                if (response.isSuccessful()) {
                    Type type = new TypeToken<ArrayList<ShoppingCardRule>>() {
                    }.getType();
                    ArrayList<ShoppingCardRule> shoppingCardRules = new Gson().fromJson(json, type);
                    DataCenter.this.setShoppingCardRules(shoppingCardRules);
                }
            }
        });
    }
}
