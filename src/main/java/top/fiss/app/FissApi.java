/*
 * Declares the Retrofit endpoints, all on one server script, where the action query parameter
 * names the operation. Each method returns a Call yielding a Gson JsonObject.
 */
package top.fiss.app;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * Retrofit2 API 接口定义
 *
 * 动作走 query（?action=xxx），参数走 body / query 二选一。
 * 全部返回 Call<JsonObject>。
 */
public interface FissApi {

    /**
     * Extra parameters go into the query string next to action.
     */
    @GET("app-api.php")
    Call<JsonObject> get(
        @Query("action") String action,
        @QueryMap Map<String, String> params
    );

    /**
     * Fields are form-encoded in the body, while action stays in the query.
     */
    @FormUrlEncoded
    @POST("app-api.php")
    Call<JsonObject> post(
        @Query("action") String action,
        @FieldMap Map<String, String> fields
    );

    /**
     * Sends file parts plus text fields, each field becoming a part named by its map key.
     */
    @Multipart
    @POST("app-api.php")
    Call<JsonObject> upload(
        @Query("action") String action,
        @Part java.util.List<MultipartBody.Part> fileParts,
        @PartMap Map<String, RequestBody> fields
    );
}
