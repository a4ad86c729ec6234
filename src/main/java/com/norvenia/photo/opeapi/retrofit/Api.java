/*
 * Retrofit endpoints for the processing service: addtask queues a task as form-encoded fields sent
 * by PUT, and getresult fetches a result by request id. Each method only builds a Call, which
 * sends nothing until it is executed or enqueued.
 */
package com.norvenia.photo.opeapi.retrofit;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public interface Api {

    @GET("getresult")
    Call<ProcessResult> getResultUri(@Query("request_id") String requestId);

    @FormUrlEncoded
    @PUT("addtask")
    Call<ProcessQueueResult> pushToQueue(@Field("app_id") String appId,
                                         @Field("data") String data,
                                         @Field("sign_data") String signData,
                                         @Field("signature") String signature,
                                         @Field("lvl_signed_data") String lvlSignedData,
                                         @Field("lvl_signature") String lvlSignature);

    /**
     * Same addtask request without the lvl_signed_data and lvl_signature fields.
     */
    @FormUrlEncoded
    @PUT("addtask")
    Call<ProcessQueueResult> pushToQueue(@Field("app_id") String appId,
                                         @Field("data") String data,
                                         @Field("sign_data") String signData,
                                         @Field("signature") String signature);
}
