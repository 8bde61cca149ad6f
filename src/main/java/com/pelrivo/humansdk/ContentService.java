/*
 * Declares Retrofit GET calls whose full or relative URL is given per call, plus one shared
 * Retrofit on HumanMind.BASE_URL whose scalars converter yields getContent's String body.
 */
package com.pelrivo.humansdk;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Url;

interface ContentService {
    @GET
    Call<String> getContent(@Url String url);

    @GET
    Call<ResponseBody> getMaterial(@Url String url);


    Retrofit retrofit =  new Retrofit.Builder()
            .baseUrl(HumanMind.BASE_URL)
            .addConverterFactory(ScalarsConverterFactory.create())
            .build();
}
