/*
 * Declares the remote calls for the class and book lists. It also builds one shared Retrofit
 * client whose Gson converter turns each JSON reply into a list of models.
 */
package com.garvavia.nctbteachersguide.api

import com.garvavia.nctbteachersguide.data.constant.AppConstants.Companion.KEY_CLASS_ID
import com.garvavia.nctbteachersguide.data.model.Book
import com.garvavia.nctbteachersguide.data.model.Class
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

interface ApiInterface {
    /**
     * The class id goes in the form body under the KEY_CLASS_ID field name, not in the URL.
     */
    @FormUrlEncoded
    @POST(HttpParams.API_BOOK_LIST)
    fun getBooks(@Field(KEY_CLASS_ID) classId: String): Call<List<Book>>

    @GET(HttpParams.API_CLASS_LIST)
    fun getClassList(): Call<List<Class>>

    companion object {
        // The client is built on first access and then reused, and relative paths resolve against
        // BASE_URL.
        val instance: ApiInterface by lazy {
            Retrofit.Builder()
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(HttpParams.BASE_URL)
                    .build().create(ApiInterface::class.java)
        }
    }
}
