/*
 * A product the user holds, identified by type number, with an optional expiry.
 */
package com.pribevel.wechatrestore.http.response;

import java.util.Date;

public class UserProduct {
    private int productTypeNo;
    private boolean limitTime;
    private Date expireTime;

    public int getProductTypeNo() {
        return productTypeNo;
    }

    public boolean isLimitTime() {
        return limitTime;
    }

    public Date getExpireTime() {
        return expireTime;
    }

    /**
     * 不限时，或未到期
     */
    public boolean isValid() {
        // A time-limited product with no expiry counts as expired. An expiry equal to the current
        // instant is already invalid, because after() is strict.
        return !limitTime || (expireTime != null && expireTime.after(new Date()));
    }
}
