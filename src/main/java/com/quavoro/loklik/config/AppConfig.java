/*
 * Holds the application and the web user agent as process-wide statics set in two steps: init
 * returns a Builder, and only configure copies its values into the statics. Until configure runs,
 * both getters return null.
 */
package com.quavoro.loklik.config;

import android.app.Application;
import android.content.Context;

/**
 * The app's global configuration: the application context and the user agent of its web requests.
 */
public final class AppConfig {
    private static Application application;
    private static String webUserAgent;

    private AppConfig() {
    }

    public static Builder init(Application app) {
        return new Builder(app);
    }

    public static Context getApplicationContext() {
        return application;
    }

    public static String getWebUserAgent() {
        return webUserAgent;
    }

    public static final class Builder {
        private final Application app;
        private String userAgent;

        private Builder(Application app) {
            this.app = app;
        }

        public Builder addWebUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        /**
         * Calling configure again replaces both values, including a user agent that was left null.
         */
        public void configure() {
            application = app;
            webUserAgent = userAgent;
        }
    }
}
