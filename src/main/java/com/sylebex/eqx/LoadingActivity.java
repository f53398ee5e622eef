/*
 * Launcher screen that sets up the cache, push service and thread pool, then passes straight on to
 * MainActivity. It reads an optional command string and message id from the launching intent and
 * forwards both. They go to MainActivity as extras and also to an ACTION_OPEN_NOTICE broadcast.
 * The push SDK is told about resume and pause to follow the activity lifecycle.
 */
package com.sylebex.eqx;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.sylebex.eqx.utils.Configuration;
import com.sylebex.webapp.utils.CacheTool;
import com.sylebex.webapp.webview.ThreadPoolManager;

public class LoadingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CacheTool.setup(this);

        // 服务推送
        JPushInterface.init(getApplicationContext());
        // 线程池的初始化
        ThreadPoolManager.init();


        // Defaults are a null command and msgId -1 when there is no intent, no extras or a missing
        // key, and they are forwarded unchanged.
        Intent intent = getIntent();
        Bundle bundle = null;
        String command = null;
        int msgId = -1;
        if (null != intent) {
            bundle = intent.getExtras();
            if (bundle != null) {
                command = bundle.getString(Configuration.FIELD_CMD, null);
                msgId = bundle.getInt(Configuration.FIELD_MSG_ID, -1);
            }
        }
        goToHomePage(command,msgId);
    }


    @Override
    public void onResume() {
        super.onResume();
        JPushInterface.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }

    /**
     * Loading End.
     */
    private void goToHomePage() {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * The same bundle goes to both the activity intent and the broadcast, so both receivers see
     * identical values.
     */
    private void goToHomePage(String command,int msgId) {
        Bundle bundle = new Bundle();
        bundle.putString(Configuration.FIELD_CMD, command);
        bundle.putInt(Configuration.FIELD_MSG_ID, msgId);

        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        Intent customIntent = new Intent(Configuration.ACTION_OPEN_NOTICE);
        customIntent.putExtras(bundle);
        sendBroadcast(customIntent);
        // finish only schedules the close, so the log lines after it still run.
        finish();

        Log.d("LoadingActivity", "command:" + command);
        Log.d("LoadingActivity", "msgId:" + msgId);
    }
}
