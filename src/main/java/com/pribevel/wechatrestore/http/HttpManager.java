/*
 * Wraps every server call as a blocking POST that sends a flat string map as JSON and parses the
 * reply with Gson into the requested type. Public methods only build parameters and choose the
 * reply type. postFile reads a whole file into memory and adds it Base64 encoded, and convertFile
 * decodes the returned Base64 into the destination file. Any exception becomes a response with
 * code -1 instead of propagating, so callers only need to check isOk().
 */
package com.pribevel.wechatrestore.http;

import android.util.Base64;

import com.google.gson.reflect.TypeToken;
import com.pribevel.wechatrestore.constants.AbilityEnum;
import com.pribevel.wechatrestore.constants.ProductTypeEnum;
import com.pribevel.wechatrestore.http.response.BaseResponse;
import com.pribevel.wechatrestore.http.response.DataResponse;
import com.pribevel.wechatrestore.http.response.LoginData;
import com.pribevel.wechatrestore.http.response.RecoverHistoryData;
import com.pribevel.wechatrestore.utils.CacheUtil;
import com.pribevel.wechatrestore.utils.FileUtil;
import com.pribevel.wechatrestore.utils.PublicUtil;
import com.pribevel.wechatrestore.utils.UserUtil;
import com.pribevel.wechatrestore.utils.gson.GsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 同步调用服务器接口（调用方在后台线程执行）。请求和应答都是 JSON，应答为 {code,message,data}。
 */
public class HttpManager {
    /**
     * Shared reply type for the file endpoints, whose data is a string: recognised text for ocr,
     * Base64 output for convert.
     */
    private static final Type STRING_RESPONSE = new TypeToken<DataResponse<String>>() {
    }.getType();

    public static DataResponse<Map<String, String>> configs() {
        return post("configs", params(), new TypeToken<DataResponse<Map<String, String>>>() {
        }.getType());
    }

    public static BaseResponse register() {
        return post("register", params("username", UserUtil.getUsername(),
                "password", UserUtil.getPassword()), BaseResponse.class);
    }

    public static DataResponse<LoginData> login(String username, String password) {
        return post("login", params("username", username, "password", password),
                new TypeToken<DataResponse<LoginData>>() {
                }.getType());
    }

    public static DataResponse<List<RecoverHistoryData>> getRecoveryHistory() {
        return post("recoveryHistory", params(), new TypeToken<DataResponse<List<RecoverHistoryData>>>() {
        }.getType());
    }

    public static BaseResponse deleteUserSelf(String password) {
        return post("deleteUserSelf", params("password", password), BaseResponse.class);
    }

    public static BaseResponse buyProduct(ProductTypeEnum product) {
        return post("buy", params("productTypeNo", String.valueOf(product.getTypeno())), BaseResponse.class);
    }

    public static DataResponse<String> ocr(File image) {
        return postFile("ocr", image, params());
    }

    /**
     * 转换成功时把结果写入 dest
     */
    public static BaseResponse convertFile(AbilityEnum ability, File src, File dest) {
        // The ability is sent by its constant name, e.g. "PDF_TO_WORD", not by its label.
        DataResponse<String> res = postFile("convert", src, params("ability", ability.name()));
        // Only a successful reply is written; on failure dest is never opened, so an existing file
        // at that path stays as it was.
        if (res.isOk()) {
            try (OutputStream out = new FileOutputStream(dest)) {
                out.write(Base64.decode(res.getData(), Base64.DEFAULT));
            } catch (IOException e) {
                // A write failure turns the successful reply into a failure with code -1 and the
                // exception text, so the caller reports it like any other failure.
                res.setError(-1, e.toString());
            }
        }
        return res;
    }

    private static DataResponse<String> postFile(String name, File file, Map<String, String> params) {
        // The whole file is buffered, then Base64 grows it by about a third, e.g. a 3 MB file
        // becomes a 4 MB string in the JSON body.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            FileUtil.copy(in, bytes);
        } catch (IOException e) {
            // A read failure returns before any network call is made.
            return failed(e);
        }
        // These entries go into the caller's map, so they replace any caller parameter with the
        // same key.
        params.put("name", file.getName());
        // NO_WRAP keeps the Base64 on one line, with no newline characters inside the JSON string.
        params.put("data", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        return post(name, params, STRING_RESPONSE);
    }

    /**
     * Reads its arguments as alternating key and value, e.g. ("a", "1", "b", "2") gives {a=1,
     * b=2}. A repeated key keeps the later value. Each call returns a fresh, mutable HashMap, so
     * postFile can add entries to it.
     */
    private static Map<String, String> params(String... keyValues) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    @SuppressWarnings("unchecked")
    private static <T> T post(String name, Map<String, String> params, Type type) {
        try {
            // The endpoint name is appended directly to the SERVER_URL value, so that value must
            // end with a path separator for, e.g., "login" to form a valid path.
            HttpURLConnection conn = (HttpURLConnection) new URL(PublicUtil.metadata("SERVER_URL") + name).openConnection();
            // Only the connect phase is limited, to 10000 ms; reading uses the connection's
            // default timeout.
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("token", CacheUtil.getToken());
            try (OutputStream out = conn.getOutputStream()) {
                out.write(GsonUtil.toJson(params).getBytes("UTF-8"));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // getInputStream throws IOException for HTTP error statuses, so a 4xx or 5xx reply
            // ends in the catch below with code -1 instead of being parsed.
            try (InputStream in = conn.getInputStream()) {
                FileUtil.copy(in, body);
            }
            return GsonUtil.fromJson(body.toString("UTF-8"), type);
        } catch (Exception e) {
            return (T) failed(e);
        }
    }

    /**
     * Builds a failure with code -1; isOk() reports it as false because only code 0 counts as
     * success.
     */
    private static <T> DataResponse<T> failed(Exception e) {
        DataResponse<T> res = new DataResponse<>();
        res.setError(-1, "网络错误：" + e.getMessage());
        return res;
    }
}
