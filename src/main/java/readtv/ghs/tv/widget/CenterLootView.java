package readtv.ghs.tv.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import readtv.ghs.tv.R;
import readtv.ghs.tv.model.RedPackage;
import readtv.ghs.tv.util.SendRequestUtil;
import readtv.ghs.tv.util.StringUtil;

/**
 * Centre popup of a red packet round. SendRedPacketView shows it, ticks gao and hides it when the
 * round's countdown ends. The first press of loot in a round grabs the packet: it posts the rule
 * id and shows the reward in a LootGetView.
 */
public class CenterLootView {
    /**
     * False after a grab, so the popup stays away until SendRedPacketView allows it again just
     * before the next round.
     */
    public static boolean canShow = true;
    /**
     * Presses of loot in this round; SendRedPacketView resets it when a round starts.
     */
    public static int clickTime;

    public View loot;
    public TextView gao;
    public View outerRedPacket;
    public View centerLoot;

    private Context context;
    private View view;
    private PopupWindow menu;
    private RedPackage redPackage;

    public CenterLootView(Context context) {
        this.context = context;
    }

    public void initChild() {
        view = View.inflate(context, R.layout.center_loot_view, null);
        centerLoot = view.findViewById(R.id.center_loot);
        outerRedPacket = view.findViewById(R.id.outer_red_packet);
        loot = view.findViewById(R.id.loot);
        gao = (TextView) view.findViewById(R.id.gao);
        loot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                grab();
            }
        });
    }

    public void setRedPacket(RedPackage redPackage) {
        this.redPackage = redPackage;
    }

    /**
     * Shows the popup over the host Activity unless it is already showing.
     */
    public void showMenu() {
        if (menu == null || !menu.isShowing()) {
            menu = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            menu.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
            if (((Activity) context).getWindow() != null && ((Activity) context).getWindow().getDecorView() != null) {
                menu.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                loot.requestFocus();
            }
        }
    }

    public synchronized void hidePop() {
        if (menu != null && menu.isShowing()) {
            menu.dismiss();
        }
    }

    private void grab() {
        clickTime++;
        if (clickTime > 1 || redPackage == null) {
            return;
        }
        SendRequestUtil.sendIdAndReward(redPackage.getId(), redPackage.getReward());
        canShow = false;
        hidePop();
        LootGetView lootGetView = new LootGetView(context);
        lootGetView.showLootGet(context);
        lootGetView.openGainMoney.setText("\u00a5" + StringUtil.float2Str(redPackage.getReward() / 100f));
    }
}
