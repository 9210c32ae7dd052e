/*
 * Declares the server's REST endpoints for Retrofit: each method maps to an HTTP verb and a path
 * relative to the Retrofit base URL, and Retrofit builds the implementation from these
 * annotations. Each call returns an unexecuted Call that the caller runs with execute() or
 * enqueue(). Bodies typed as Object are serialized by the Retrofit instance's converter, Gson in
 * MyAuthenticator, so a Map becomes a JSON object. ResponseBody results are left raw for the
 * caller to read and close.
 */
package com.pelsarix.android.api;

import com.pelsarix.android.bot.model.BotList;
import com.pelsarix.android.bot.model.BotMessage;
import com.pelsarix.android.bot.model.BotMessageList;
import com.pelsarix.android.botreview.Review;
import com.pelsarix.android.botreview.ReviewList;
import com.pelsarix.android.model.AlbumItemList;
import com.pelsarix.android.model.AlbumList;
import com.pelsarix.android.model.AlbumResult;
import com.pelsarix.android.model.AuthResult;
import com.pelsarix.android.model.CompanyList;
import com.pelsarix.android.model.DialogList;
import com.pelsarix.android.model.GroupInfo;
import com.pelsarix.android.model.Membership;
import com.pelsarix.android.model.MembershipList;
import com.pelsarix.android.model.RankList;
import com.pelsarix.android.model.RequestList;
import com.pelsarix.android.model.UserList;
import com.pelsarix.android.model.table.Album;
import com.pelsarix.android.model.table.Company;
import com.pelsarix.android.model.table.User;
import com.pelsarix.android.retrofit.UploadResult;
import com.pelsarix.android.sheet.model.RecipientList;
import com.pelsarix.android.sheet.model.SheetList;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface PagerApi {

    /**
     * Returns an AuthResult; refreshToken below is used by MyAuthenticator with a body of
     * {"refreshToken": value}.
     */
    @POST("api/auth/login")
    Call<AuthResult> login(@Body Object request);

    @POST("api/auth/updateToken")
    Call<AuthResult> refreshToken(@Body Object request);

    /**
     * Both updateUser overloads hit the same path: this one sends a multipart form with a single
     * "name" part, the next sends a converter-serialized body.
     */
    @Multipart
    @PUT("api/user/self/edit")
    Call<ResponseBody> updateUser(@Part("name") RequestBody name);

    @PUT("api/user/self/edit")
    Call<ResponseBody> updateUser(@Body Object request);

    @POST("api/group")
    Call<ResponseBody> createGroup(@Body Object request);

    @POST("api/user/self/contacts")
    Call<UserList> uploadContacts(@Body Object request);

    @GET("api/user/id/{userId}")
    Call<User> getUserById(@Path("userId") String userId);

    @POST("api/user/self/fcmToken")
    Call<ResponseBody> sendFCM(@Body Object request);

    @DELETE("api/user/self/avatar")
    Call<ResponseBody> deleteAvatar();

    @GET("api/group")
    Call<DialogList> getMyGroups();

    @GET("api/group/{groupId}")
    Call<GroupInfo> getGroupInfo(@Path("groupId") String groupId);

    @POST("api/group/{groupId}/message")
    Call<ResponseBody> sendGroupMessage(@Path("groupId") String groupId, @Body Object request);

    /**
     * Uses POST with a body rather than GET; the reply comes back raw.
     */
    @POST("api/group/{groupId}/message/status")
    Call<ResponseBody> getGroupMessageStatus(@Path("groupId") String groupId, @Body Object request);

    @PUT("api/group/{groupId}/message/setRead")
    Call<ResponseBody> sendGroupMessageRead(@Path("groupId") String groupId, @Body Object request);

    @PUT("api/group/{groupId}/message/setDelivered")
    Call<ResponseBody> sendGroupMessageDelivered(@Path("groupId") String groupId, @Body Object request);

    @PUT("api/group/{groupId}/notification/delivered")
    Call<ResponseBody> sendGroupNotificationDelivered(@Path("groupId") String groupId, @Body Object request);

    @POST("api/group/{groupId}/message/like")
    Call<ResponseBody> likeMessage(@Path("groupId") String groupId, @Body Object request);

    @DELETE("api/group/{groupId}/leave")
    Call<ResponseBody> leaveGroup(@Path("groupId") String groupId);

    @DELETE("api/group/{groupId}/user/{userId}")
    Call<ResponseBody> deleteMember(@Path("groupId") String groupId, @Path("userId") String userId);

    @PUT("api/group/{groupId}")
    Call<ResponseBody> renameGroup(@Path("groupId") String groupId, @Body Object request);

    @PUT("api/group/{groupId}/members")
    Call<ResponseBody> addUsersToGroup(@Path("groupId") String groupId, @Body Object request);

    /**
     * PUT with no body; the target user is named only in the path.
     */
    @PUT("api/group/{groupId}/user/{userId}/admin")
    Call<ResponseBody> setAdmin(@Path("groupId") String groupId, @Path("userId") String userId);

    //BOTS

    @GET("api/company")
    Call<CompanyList> getCompanies();

    @GET("api/company/ranks/{companyId}")
    Call<RankList> getRanks(@Path("companyId") String companyId);

    /**
     * Two path parameters share one segment joined by a dot: companyId "c1" and rankId "r2" give
     * api/company/join/c1.r2.
     */
    @PUT("api/company/join/{companyId}.{rankId}")
    Call<ResponseBody> join(@Path("companyId") String companyId, @Path("rankId") String rankId);

    @GET("api/company/membership")
    Call<MembershipList> getMembership();

    @GET("api/company/{companyId}")
    Call<Company> getCompanyById(@Path("companyId") String companyId);

    @GET("api/company/{companyId}/bots")
    Call<BotList> getBots(@Path("companyId") String companyId);

    @POST("api/company/{companyId}/reviewBot/{botId}/reviews")
    Call<ResponseBody> addReview(@Path("companyId") String companyId, @Path("botId") String botId, @Body Object request);

    /**
     * Same path as getReview and deleteReviewById; the verb selects update, read or delete.
     */
    @PUT("api/company/{companyId}/reviewBot/{botId}/reviews/{reviewId}")
    Call<ResponseBody> editReview(@Path("companyId") String companyId, @Path("botId") String botId, @Path("reviewId") String reviewId,
                                  @Body Object request);

    @DELETE("api/company/{companyId}/reviewBot/{botId}/reviews/{reviewId}")
    Call<ResponseBody> deleteReviewById(@Path("companyId") String companyId, @Path("botId") String botId, @Path("reviewId") String reviewId);

    /**
     * Same path and verb as getReviewById; this variant parses the reply as BotMessage, the other
     * as Review.
     */
    @GET("api/company/{companyId}/reviewBot/{botId}/reviews/{reviewId}")
    Call<BotMessage> getReview(@Path("companyId") String companyId, @Path("botId") String botId, @Path("reviewId") String reviewId);

    /**
     * page becomes a ?page=N query parameter; all, count and self are literal segments in the
     * position that {reviewId} takes elsewhere.
     */
    @GET("api/company/{companyId}/reviewBot/{botId}/reviews/all")
    Call<ReviewList> getReviewsAll(@Path("companyId") String companyId, @Path("botId") String botId, @Query("page") int page);

    @GET("api/company/{companyId}/reviewBot/{botId}/reviews/count")
    Call<ResponseBody> getReviewsCount(@Path("companyId") String companyId, @Path("botId") String botId);

    @GET("api/company/{companyId}/reviewBot/{botId}/reviews/{reviewId}")
    Call<Review> getReviewById(@Path("companyId") String companyId, @Path("botId") String botId, @Path("reviewId") String reviewId);

    @GET("api/company/{companyId}/reviewBot/{botId}/reviews/self")
    Call<ReviewList> getMyReviews(@Path("companyId") String companyId, @Path("botId") String botId, @Query("page") int page);


    //mentor actions

    @GET("api/company/membership/children/{userId}")
    Call<UserList> getChildren(@Path("userId") String userId);

    @GET("api/company/membership/case/unresolved")
    Call<RequestList> getRequests();

    /**
     * The case id is the only input and no body is sent; rejectRequest differs only in its path.
     */
    @PUT("api/company/membership/case/resolve/{caseId}")
    Call<ResponseBody> acceptRequest(@Path("caseId") String caseId);

    @PUT("api/company/membership/case/reject/{caseId}")
    Call<ResponseBody> rejectRequest(@Path("caseId") String caseId);

    @POST("api/company/membership/{companyId}/invite/{userId}")
    Call<ResponseBody> invite(@Path("companyId") String companyId, @Path("userId") String userId);

    @POST("api/group/{groupId}/reviewBot")
    Call<ResponseBody> addBot(@Path("groupId") String groupId, @Body Object request);


    //membership

    @GET("api/company/membership/mentor/{companyId}")
    Call<Membership> getMentorStatus(@Path("companyId") String companyId);

    /**
     * Dot-joined segment as in join: companyId "c1" and mentorUserId "u9" give .../mentor/c1.u9;
     * deleteMentor removes it by company id alone.
     */
    @PUT("api/company/membership/mentor/{companyId}.{mentorUserId}")
    Call<ResponseBody> setMentor(@Path("companyId") String companyId, @Path("mentorUserId") String mentorUserId);

    @DELETE("api/company/membership/mentor/{companyId}")
    Call<ResponseBody> deleteMentor(@Path("companyId") String companyId);

    /**
     * Same dot-joined form, pairing the company with the chosen rank.
     */
    @PUT("api/company/membership/rank/{companyId}.{rankId}")
    Call<ResponseBody> setRank(@Path("companyId") String companyId, @Path("rankId") String rankId);


    //sheets
    @GET("api/company/{companyId}/sheets")
    Call<SheetList> getSheets(@Path("companyId") String companyId);

    @GET("api/company/{companyId}/sheets/{sheetId}")
    Call<RecipientList> getRecipientsBySheetId(@Path("companyId") String companyId, @Path("sheetId") String sheetId);

    @Multipart
    @POST("api/media/file")
    Call<UploadResult> uploadMedia(@Part MultipartBody.Part file);

    @Streaming
    @GET
    Call<ResponseBody> downloadFile(@Url String fileUrl);

    @GET("api/company/{companyId}/reviewBot/{botId}/reviews")
    Call<BotMessageList> getReviewByTitle(@Path("companyId") String companyId, @Path("botId") String botId, @Query("title") String title, @Query("page") int page);

    @PUT("api/company/{companyId}/reviewBot/{botId}/reviews/{reviewId}/like")
    Call<ResponseBody> likeReview(@Path("companyId") String companyId, @Path("botId") String botId, @Path("reviewId") String reviewId);

    @POST("api/photobank/album")
    Call<AlbumResult> createAlbum(@Body Object request);

    /**
     * A null page is omitted from the query, making this the same request as getFeed.
     */
    @GET("api/photobank/feed")
    Call<AlbumList> getFeedNext(@Query("page") String page);

    @GET("api/photobank/feed")
    Call<AlbumList> getFeed();


    /**
     * Same pairing as the feed calls: a null page gives the request of getAlbumItems.
     */
    @GET("api/photobank/album/{albumId}/photo")
    Call<AlbumItemList> getAlbumItemsPage(@Path("albumId") String albumId, @Query("page") String page);

    @GET("api/photobank/album/{albumId}/photo")
    Call<AlbumItemList> getAlbumItems(@Path("albumId") String albumId);

    /**
     * POST with both ids in the path and no body.
     */
    @POST("api/photobank/album/{albumId}/member/{memberId}")
    Call<ResponseBody> addUserToAlbum(@Path("albumId") String albumId, @Path("memberId") String memberId);

    @DELETE("api/photobank/album/{albumId}/photo/{photoId}")
    Call<ResponseBody> deleteAlbumItem(@Path("albumId") String albumId, @Path("photoId") String photoId);

    @DELETE("api/photobank/album/{albumId}/leave")
    Call<ResponseBody> leaveAlbum(@Path("albumId") String albumId);

    @GET("api/photobank/album/{albumId}/info")
    Call<Album> getAlbumInfo(@Path("albumId") String albumId);

    /**
     * Mixes a plain "link" part built from a RequestBody with a file part that names itself.
     */
    @Multipart
    @POST("api/photobank/album/{albumId}/photo")
    Call<AlbumResult> addImage(@Path("albumId") String albumId, @Part("link") RequestBody link, @Part MultipartBody.Part file);

}
