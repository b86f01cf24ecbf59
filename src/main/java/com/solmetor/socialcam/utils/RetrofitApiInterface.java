/*
 * Declares the HTTP endpoints the app calls, for Retrofit to turn into Call objects. Every method
 * sends a token in the Auth-Token header. Path segments such as {eventId}, {mediaId} and {userId}
 * are filled from long arguments, and @Body objects are written by the converter the Retrofit
 * instance was built with. No request goes out until the caller executes or enqueues the returned
 * Call.
 */
package com.solmetor.socialcam.utils;

import com.solmetor.socialcam.models.Event;
import com.solmetor.socialcam.models.Media;
import com.solmetor.socialcam.models.NearestEvent;
import com.solmetor.socialcam.models.request.DeviceTokenRequest;
import com.solmetor.socialcam.models.request.InviteRequest;
import com.solmetor.socialcam.models.request.MediaPrefUpdateRequest;
import com.solmetor.socialcam.models.request.MediaUploadRequest;
import com.solmetor.socialcam.models.request.PingRequest;
import com.solmetor.socialcam.models.request.RegistrationConfirmationRequest;
import com.solmetor.socialcam.models.request.ShareEventRequest;
import com.solmetor.socialcam.models.response_helper.EventList;
import com.solmetor.socialcam.models.response_helper.MediaList;
import com.solmetor.socialcam.models.response_helper.Ping;
import com.solmetor.socialcam.models.response_helper.RegistrationConfirmationResponse;
import com.solmetor.socialcam.models.response_helper.UserList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Each path starts with a slash, so Retrofit resolves it against the host root of the base URL
 * instead of appending it to any path the base URL carries.
 */
public interface RetrofitApiInterface {

    /**
     * Calls typed as ResponseBody hand back the raw body with no converter applied. Callers get
     * the status and the unparsed payload.
     */
    @PUT("/api/device_tokens")
    Call<ResponseBody> putDeviceToken(@Header("Auth-Token") String authToken,
                                      @Body DeviceTokenRequest deviceTokenRequest);

    /**
     * Retrofit turns the double coordinates into query text with its default string conversion,
     * under the names latitude and longitude.
     */
    @GET("/api/nearest_active_events")
    Call<NearestEvent> getNearestEvent(@Header("Auth-Token") String token, @Query("latitude") double lat, @Query("longitude") double lon);

    @GET("/api/events/{eventId}/media")
    Call<MediaList> getImages(@Header("Auth-Token") String authToken,
                              @Path("eventId") long eventId,
                              @Query("prevCursor") String prevCursor,
                              @Query("nextCursor") String nextCursor,
                              @Query("count") int count);

    @GET("/api/events/{eventId}/media/{mediaId}")
    Call<Media> getImageDetails(@Header("Auth-Token") String authToken,
                                @Path("eventId") long eventId,
                                @Path("mediaId") long mediaId);

    @GET("/api/events/{eventId}/media/{mediaId}/viewers")
    Call<UserList> getViewers(@Header("Auth-Token") String authToken,
                              @Path("eventId") long eventId,
                              @Path("mediaId") long mediaId);

    /**
     * Uses the same path as getImages and differs only in method, so a POST here reports a new
     * upload and a GET lists media.
     */
    @POST("/api/events/{eventId}/media")
    Call<ResponseBody> notifyUploadedMedia(@Header("Auth-Token") String authToken,
                                           @Path("eventId") long eventId,
                                           @Body MediaUploadRequest mediaUploadRequest);

    /**
     * Uses the same cursor scheme as getImages. The Java parameter is called limit but goes out as
     * the count query parameter.
     */
    @GET("/api/events")
    Call<EventList> getEvents(@Header("Auth-Token") String authToken,
                              @Query("prevCursor") String prevCursor,
                              @Query("nextCursor") String nextCursor,
                              @Query("count") int limit);

    @POST("/api/pings")
    Call<Ping> requestPing(@Header("Auth-Token") String authToken,
                           @Body PingRequest pingRequest);


    /**
     * privacyType is a raw int, the same kind of code that PrivacyType.getType yields and that
     * SessionManager stores.
     */
    @GET("/api/events/{eventId}/live_viewers")
    Call<UserList> getLiveViewers(@Header("Auth-Token") String authToken,
                                  @Path("eventId") long eventId,
                                  @Query("privacyType") int privacyType);

    @POST("/api/events/{eventId}/unfollow")
    Call<ResponseBody> postEventUnfollow(@Header("Auth-Token") String authToken,
                                         @Path("eventId") long eventId);

    @GET("/api/events/{eventId}/inactive_friends")
    Call<UserList> getShareableFriends(@Header("Auth-Token") String authToken,
                                       @Path("eventId") long eventId);

    @POST("/api/events/{eventId}/share")
    Call<ResponseBody> postShareEvent(@Header("Auth-Token") String authToken,
                                      @Path("eventId") long eventId,
                                      @Body ShareEventRequest shareEventRequest);

    /**
     * The boolean goes out as the text true or false in the withBlocked query parameter.
     */
    @GET("/api/users/{userId}/friends")
    Call<UserList> getUserFriends(@Header("Auth-Token") String authToken,
                                  @Path("userId") long userId,
                                  @Query("withBlocked") boolean withBlocked);

    @GET("/api/events/{eventId}/contributors")
    Call<UserList> getContributors(@Header("Auth-Token") String authToken,
                                   @Path("eventId") long eventId);

    @POST("/api/live_event_invitations")
    Call<ResponseBody> postInvitation(@Header("Auth-Token") String authToken, @Body InviteRequest inviteRequest);

    /**
     * Despite the get prefix this is a POST, and the confirmation request travels in the body.
     */
    @POST("/api/confirm_registrations")
    Call<RegistrationConfirmationResponse> getRegisteredProfile(@Header("Auth-Token") String authToken,
                                                                @Body RegistrationConfirmationRequest registrationConfirmationRequest);

    /**
     * A PATCH on the same resource path that getImageDetails reads. The preference request is sent
     * as the body and the updated Media is parsed from the reply.
     */
    @PATCH("/api/events/{eventId}/media/{mediaId}")
    Call<Media> updateMediaAccess(@Header("Auth-Token") String authToken,
                                  @Path("eventId") long eventId,
                                  @Path("mediaId") long mediaId,
                                  @Body MediaPrefUpdateRequest mediaPrefUpdateRequest);

    @GET("/api/blocklist")
    Call<UserList> getBlockedUsers(@Header("Auth-Token") String authToken);

    @GET("/api/events/{eventId}")
    Call<Event> getAnEvent(@Header("Auth-Token") String authToken,
                           @Path("eventId") long eventId);

}
