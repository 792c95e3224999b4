/*
 * Sets up process-wide services when the app starts. It keeps the application context and the Room
 * database in static fields for getContext and getDatabase. It also initializes the cache,
 * analytics and crash reporting with a channel read from manifest metadata, and attachBaseContext
 * installs MultiDex before onCreate runs.
 */
package com.pribevel.wechatrestore.ui;

import android.app.Application;
import android.arch.persistence.room.Room;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.pribevel.wechatrestore.core.database.AppDatabase;
import com.pribevel.wechatrestore.utils.CacheUtil;
import com.pribevel.wechatrestore.utils.PublicUtil;

public class WxRApplication extends Application {
    static Context context;
    static AppDatabase appDatabase;

    public static AppDatabase getDatabase(){
        return appDatabase;
    }
    @Override
    public void onCreate(){
        // Assigned before CacheUtil.init and the SDK setup, so static getContext callers see it
        // during that setup.
        context = this;
        super.onCreate();
        CacheUtil.init(context);

        String umengChannel = PublicUtil.metadata("UMENG_CHANNEL");
        // A "360" channel is reported as "q360" to both analytics and crash reporting.
        if("360".equals(umengChannel)){
            umengChannel="q360";
        }
        UMConfigure.init(this,"YOUR_UMENG_APP_KEY",umengChannel, UMConfigure.DEVICE_TYPE_PHONE,"");
        //错误统计
        MobclickAgent.setCatchUncaughtExceptions(true);
        //页面数据自动采集
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        UMConfigure.setLogEnabled(false);

        //bugly 初始化
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

        CrashReport.setAppChannel(getApplicationContext(),umengChannel);
        CrashReport.setAppPackage(getApplicationContext(),PublicUtil.getAppPackage());
        CrashReport.setAppVersion(getApplicationContext(), "u1_1");

        // When the schema version changes and no migration path is defined, the database is
        // dropped and rebuilt and its stored rows are lost.
        appDatabase = Room.databaseBuilder(getApplicationContext(),AppDatabase.class,"file_convert")
                .fallbackToDestructiveMigration()
                .build();


    }
    public static Context getContext(){
        return context;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
