/*
 * Sets a reward dialog's message and its two button texts from a play-scene code. Scene 2 has its
 * own title and button wording; scene 3 has its own title but shares the default buttons; any
 * other value uses the default title and buttons.
 */
package com.tapsdk.tapad;

import android.app.Dialog;
import android.widget.TextView;

/**
 * 奖励弹窗文案配置
 */
public final class RewardDialogHelper {

    /**
     * A null dialog is ignored; each view is looked up by id and set only when it exists, so
     * layouts without one of them still work.
     */
    public static void setRewardDialogText(Dialog dialog, int playScene) {
        if (dialog != null) {
            String title = getTitle(playScene);

            // 根据场景显示弹窗标题文案
            TextView tvContent = dialog.findViewById(R.id.tapad_reward_dialog_message);
            if (tvContent != null) {
                tvContent.setText(title);
            }

            if (playScene == 2) {
                TextView tvPositive = dialog.findViewById(R.id.tapad_reward_dialog_continue);
                if (tvPositive != null) {
                    tvPositive.setText("抓住奖励机会");
                }

                TextView tvNegative = dialog.findViewById(R.id.tapad_reward_dialog_close);
                if (tvNegative != null) {
                    tvNegative.setText("放弃奖励离开");
                }
            } else {
                TextView tvPositive = dialog.findViewById(R.id.tapad_reward_dialog_continue);
                if (tvPositive != null) {
                    tvPositive.setText("去领取奖励");
                }

                TextView tvNegative = dialog.findViewById(R.id.tapad_reward_dialog_close);
                if (tvNegative != null) {
                    tvNegative.setText("坚持退出");
                }
            }
        }
    }

    /**
     * Codes 2 and 3 get their own prompts and anything else the default; each prompt breaks onto
     * two lines at the newline.
     */
    private static String getTitle(int playScene) {
        switch (playScene) {
            case 2:
                return "添加至桌面即可获得奖励\n确认要离开吗";

            case 3:
                return "添加至桌面就能领奖～\n确定退出吗？";

            default:
                return "添加至桌面就能领奖～\n确定要退出吗？";
        }
    }
}
