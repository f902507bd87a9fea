/*
 * Keeps a static reference to the running application, starts the Flutter loader early and
 * configures AppConfig with a web user agent. MainActivity stores itself here so other code can
 * fetch the current activity.
 */
package com.quavoro.loklik;

import android.app.Activity;
import android.app.Application;

import com.quavoro.loklik.config.AppConfig;

import io.flutter.embedding.engine.loader.FlutterLoader;

public class LoklikApplication extends Application {

    private static LoklikApplication instance;
    Activity activity;
    FlutterLoader flutterLoader;


    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // 提前初始化 Flutter 引擎加载器
        flutterLoader = new FlutterLoader();
        flutterLoader.startInitialization(this);
        AppConfig.init(this)
                .addWebUserAgent("calvavex")   // H5 http 请求的 UA
                .configure();
    }

    /**
     * Returns null until onCreate has run.
     */
    public static LoklikApplication getInstance() {
        return instance;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
