/*
 * Declares the backend's HTTP calls for Retrofit. Each method maps to one path: @Query values are
 * appended to the URL, @Path values are substituted into it, and @Body objects become the request
 * body. Every call returns an RxJava Observable that sends the request when subscribed.
 * AuthObserver subclasses such as PermNoteObserver and AreaLoadCallback receive the outcome as a
 * code and a body. Calls typed Response<...> emit the whole HTTP response through onNext even for
 * a non-2xx status, so an AuthObserver reports code 0 for them and the caller must check the
 * status itself.
 */
package app.net;

import java.util.List;
import java.util.Map;

import app.model.AppVersion;
import app.model.AuthRequest;
import app.model.AuthToken;
import app.model.CalendarCache;
import app.model.CalendarEvent;
import app.model.CareRelation;
import app.model.CareSettings;
import app.model.ChildInfo;
import app.model.CountryCode;
import app.model.Device;
import app.model.DeviceInfo;
import app.model.DeviceScheduleConfig;
import app.model.GroupInfo;
import app.model.GroupList;
import app.model.LockState;
import app.model.MessageBatch;
import app.model.MessageRoute;
import app.model.OrderRequest;
import app.model.PagedList;
import app.model.PayRequest;
import app.model.ReportResponse;
import app.model.Post;
import app.model.ResponseStatus;
import app.model.Schedule;
import app.model.SiteRange;
import app.model.SiteRecord;
import app.model.TimeRange;
import app.model.UrlResponse;
import app.model.UserProfile;
import app.thumb.upload.TokenResponse;
import io.reactivex.Observable;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The backend's calls. The signed-in user is the one whose access key ApiClient sends.
 */
public interface ApiService {
    // sign-in
    @POST("auth/code")
    Observable<Object> sendVerifyCode(@Body MessageRoute route);

    @POST("auth/login")
    Observable<AuthToken> login(@Body AuthRequest request);

    @GET("countries")
    Observable<List<CountryCode>> fetchCountries();

    // profile and VIP
    @POST("user/profile")
    Observable<UserProfile> saveProfile(@Body UserProfile profile);

    /**
     * Posts to the same path with the same body type as saveProfile, so the two send identical
     * requests and the server cannot tell them apart.
     */
    @POST("user/profile")
    Observable<UserProfile> updateProfile(@Body UserProfile profile);

    /**
     * Both values travel in the query string, e.g. user/vip?uid=U&version=3.
     */
    @GET("user/vip")
    Observable<UserProfile> getVipInfo(@Query("uid") String uid, @Query("version") long version);

    @POST("orders")
    Observable<PayRequest> createOrder(@Body OrderRequest order);

    // children and device settings
    @POST("children")
    Observable<ChildInfo> saveChild(@Body ChildInfo child);

    @GET("children")
    Observable<List<ChildInfo>> listChildren();

    @POST("device/config")
    Observable<Object> saveDeviceConfig(@Body DeviceScheduleConfig config);

    @GET("device/config/default")
    Observable<TimeRange> getDefaultLockSetting();

    // care relations
    @POST("care")
    Observable<CareRelation> addCare(@Body CareRelation relation);

    /**
     * The uid is URL-encoded into the path, so removeCare("u1") sends DELETE care/u1.
     */
    @DELETE("care/{uid}")
    Observable<Object> removeCare(@Path("uid") String uid);

    /**
     * Unlike removeCare, the uid goes as a query parameter on a POST with no body, and the full
     * Response is returned so the HTTP status is visible.
     */
    @POST("care/end")
    Observable<Response<Object>> endCareRelation(@Query("uid") String uid);

    @POST("care/top")
    Observable<CareRelation> setTop(@Body CareRelation relation);

    // groups and their join keys
    @POST("groups")
    Observable<GroupInfo> createGroup(@Body GroupInfo group);

    @GET("groups")
    Observable<GroupList> getGroups();

    /**
     * The join key is sent as a query parameter, not in a body.
     */
    @POST("groups/join")
    Observable<GroupInfo> joinGroup(@Query("key") String key);

    /**
     * Shares its path with getInviteCode; only the method differs, with POST carrying the settings
     * and GET reading the current code.
     */
    @POST("groups/{id}/code")
    Observable<ResponseStatus> requestCareCode(@Path("id") String groupId, @Body CareSettings settings);

    @GET("groups/{id}/code")
    Observable<ResponseStatus> getInviteCode(@Path("id") String groupId);

    // dashboard and devices; listType 0 = cared users, 1 = group members
    @GET("dashboard")
    Observable<Map<String, List<LockState>>> fetchDashboard(@Query("type") int listType);

    /**
     * Takes the same listType codes as fetchDashboard, sent as the type parameter.
     */
    @GET("devices")
    Observable<List<DeviceInfo>> fetchDevices(@Query("type") int listType);

    // sites and safe areas
    @GET("sites")
    Observable<List<Device>> listSites(@Query("uid") String uid);

    @POST("sites")
    Observable<Device> saveSite(@Body Device site);

    /**
     * The numeric site id is written into the path, e.g. DELETE sites/42.
     */
    @DELETE("sites/{id}")
    Observable<Object> deleteSite(@Path("id") long id);

    /**
     * An answer whose id is 0 means no area is saved, and AreaLoadCallback then keeps the screen's
     * defaults.
     */
    @GET("area")
    Observable<SiteRecord> loadArea(@Query("uid") String uid);

    @POST("area")
    Observable<SiteRecord> saveArea(@Body SiteRecord area);

    // calendars
    @GET("calendars")
    Observable<CalendarCache> getCalendars();

    @GET("calendars/events")
    Observable<List<CalendarEvent>> getCalendarEvents(@Query("care") String careId, @Query("start") long start,
                                                      @Query("end") long end, @Query("type") String type);

    @POST("calendars")
    Observable<CalendarEvent> createCalendar(@Body CalendarEvent event);

    /**
     * Returns the full Response, so a failed update arrives as a status code and not through
     * onError.
     */
    @PUT("calendars/{id}")
    Observable<Response<CalendarEvent>> updateCalendar(@Path("id") long id, @Body CalendarEvent event);

    // moments and notices
    @GET("moments")
    Observable<Map<String, List<Post>>> getMoments();

    @POST("moments")
    Observable<Post> publishMoment(@Body Post post);

    @GET("notes")
    Observable<PagedList> fetchPermNotes();

    // online class reports of the users this user cares for
    @GET("reports/course")
    Observable<ReportResponse> getCourseReports();

    /**
     * The boolean is sent as the text true or false, and since is sent as a plain number.
     */
    @GET("notices")
    Observable<MessageBatch> getNotices(@Query("all") boolean all, @Query("since") long since);

    @GET("gifs")
    Observable<UrlResponse> fetchGifs();

    // traces
    @GET("traces")
    Observable<Schedule> getTraces(@Query("uid") String uid, @Query("next") int next, @Query("maxdays") int maxDays,
                                   @Query("tz") String timeZone);

    /**
     * Overloads getTraces by parameter list. This one takes only a day count and answers site
     * ranges; the other takes uid, paging, a day limit and a time zone id.
     */
    @GET("traces/sites")
    Observable<List<SiteRange>> getTraces(@Query("days") int days);

    // version check and uploads
    @GET("version")
    Observable<Response<AppVersion>> dailyReport();

    /**
     * Both the size and the etag are query parameters, so the request has no body.
     */
    @GET("upload/token")
    Observable<TokenResponse> getUploadToken(@Query("size") long size, @Query("etag") String etag);
}
