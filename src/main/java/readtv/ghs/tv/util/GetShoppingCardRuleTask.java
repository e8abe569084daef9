/*
 * Works out how much shopping-card value a product can use, based on the rules that DataCenter
 * loaded. getInstance throws while DataCenter has no rules, so initCard's data must be in place
 * before first use. The int method picks the largest rule price among the first five rules whose
 * minimum price the product price reaches. The list method applies that to each tile's product on
 * a new thread and blocks the caller until it finishes.
 */
package readtv.ghs.tv.util;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import readtv.ghs.tv.model.ShoppingCardRule;
import readtv.ghs.tv.model.Tile;

/**
 * 计算商品可用的购物卡金额
 */
public class GetShoppingCardRuleTask {
    private static final String TAG = "GetShoppingCardRuleTask";

    private static GetShoppingCardRuleTask instance;
    /**
     * Set only inside the first successful getInstance. A later setShoppingCardRules in DataCenter
     * does not reach it, while DataCenter.clearData empties this same list.
     */
    private static List<ShoppingCardRule> shoppingCardRules;

    private GetShoppingCardRuleTask() {
    }

    public static GetShoppingCardRuleTask getInstance() throws Exception {
        if (instance == null) {
            synchronized (GetShoppingCardRuleTask.class) {
                if (instance == null) {
                    shoppingCardRules = DataCenter.getInstance().getShoppingCardRules();
                    // Throwing leaves instance null, so a later call can try again once the rules
                    // have arrived.
                    if (shoppingCardRules == null) {
                        throw new Exception("DataCenter haven't shoppingCardRule info!");
                    } else {
                        instance = new GetShoppingCardRuleTask();
                    }
                }
            }
        }
        return instance;
    }

    /**
     * @param productPrice 商品的售价
     */
    public int getShoppingCardRulePrice(int productPrice) throws Exception {
        if (shoppingCardRules == null) {
            throw new Exception("DataCenter haven't shoppingCardRule info!");
        }
        // A non-positive price, or a price that reaches none of the first five rules, gives -1.
        // For example, with rules (min 100, price 10), (min 200, price 30) and (min 500, price
        // 50), a price of 250 matches the first two and gives 30.
        if (productPrice <= 0) {
            return -1;
        } else {
            int price = -1;
            for (int i = 0; i < Math.min(5, shoppingCardRules.size()); i++) {//只用前5个数据
                ShoppingCardRule shoppingCardRule = shoppingCardRules.get(i);
                if (productPrice >= shoppingCardRule.getMin_product_price()) {
                    if (price < 0) {
                        price = shoppingCardRule.getPrice();
                    } else if (price <= shoppingCardRule.getPrice()) {
                        price = shoppingCardRule.getPrice();
                    }
                }
            }
            return price;
        }

    }

    /**
     * 计算所有的商品可用多少购物卡,在子线程中计算并等待结果
     *
     * @param tiles 所有的商品集合
     * @return 计算好的tiles
     * @throws Exception
     */
    public List<Tile> getShoppingCardRulePrice(final List<Tile> tiles) throws Exception {
        if (shoppingCardRules == null) {
            throw new Exception("DataCenter haven't shoppingCardRule info!");
        }
        if (tiles == null) {
            throw new Exception("Tiles is null!");
        }
        FutureTask<List<Tile>> futureTask = new FutureTask<>(new Callable<List<Tile>>() {
            @Override
            public List<Tile> call() throws Exception {
                for (Tile tile : tiles) {
                    // Tiles with no video or product are skipped and keep their earlier card
                    // value.
                    if (tile.getVideo() != null && tile.getVideo().getProduct() != null) {
                        tile.setCardCanUse(getShoppingCardRulePrice(tile.getVideo().getProduct().getPrice()));
                    }
                }
                return tiles;
            }
        });
        new Thread(futureTask).start();
        // The tiles are changed in place and the same list is returned. An exception thrown in the
        // loop reaches the caller wrapped in an ExecutionException.
        return futureTask.get();
    }
}
