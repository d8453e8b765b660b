package com.melrator.viira_android.ui;

import android.support.v7.app.AppCompatActivity;

import com.melrator.viira_android.R;

/**
 * Various common UI methods
 *
 */
public class UiUtil {

    /*
        Use to provide animation for self-closing activities
     */
    public static void performClosingAnimation(AppCompatActivity activity) {
        activity.overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }
}
