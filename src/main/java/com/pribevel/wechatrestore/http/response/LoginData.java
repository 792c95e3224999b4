/*
 * Holds a successful login's data: the session token, username, the user's purchased products and
 * server configuration values. Gson fills it from the reply. Only the product list has a setter,
 * so it alone can be replaced after parsing.
 */
package com.pribevel.wechatrestore.http.response;

import java.util.List;
import java.util.Map;

public class LoginData {
    private String token;
    private String username;
    private List<UserProduct> userProducts;
    private Map<String, String> configs;

    public String getToken() {
        return token;
    }

    public String getUsername() {
        return username;
    }

    public List<UserProduct> getUserProducts() {
        return userProducts;
    }

    public void setUserProducts(List<UserProduct> userProducts) {
        this.userProducts = userProducts;
    }

    public Map<String, String> getConfigs() {
        return configs;
    }
}
