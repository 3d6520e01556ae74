/*
 * Declares a Retrofit client for shared structures: list them filtered by a type query parameter,
 * fetch one by the code placed in the path, or post a new one and receive the server's copy back.
 */
package com.melsavik.synchronization;

import java.util.ArrayList;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface SharedStructureConnector {

    @GET("/sharedstructures")
    ArrayList<SharedStructure> getStructuresFromSchool(@Query("type") Integer structureType);

    @GET("/sharedstructures/{code}")
    SharedStructure getStructureWithCode(@Path("code") String code);

    @POST("/sharedstructures")
    SharedStructure sendSharedStructure(@Body SharedStructure sharedStructure);

}
