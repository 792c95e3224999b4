/*
 * Declares the Room database with conversion records as its only table, at schema version 1, with
 * no schema file exported.
 */
package com.pribevel.wechatrestore.core.database;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;

@Database(entities = {ConvertRecord.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
}
