/*
 * Room row for one conversion, holding the ability, source and output paths and a time value.
 */
package com.pribevel.wechatrestore.core.database;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * 一次文件转换的记录
 */
@Entity
public class ConvertRecord {
    /**
     * With autoGenerate, an id of 0 on insert lets Room assign the next row id.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String ability;
    public String srcPath;
    public String targetPath;
    public long time;
}
