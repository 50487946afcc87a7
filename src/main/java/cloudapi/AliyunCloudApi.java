/*
 * Builds two Retrofit instances on demand, one per base address, and hands out proxies of the
 * nested service interfaces from the matching one: drive calls go through a client that adds the
 * Bearer prefix, all others through a plain client. Both instances are kept in static fields and
 * rebuilt when the configured address changes, so every factory call asks for a fresh proxy
 * instead of caching one. The synchronous call adapter runs each request on the thread that
 * subscribes, so callers choose the thread with subscribeOn.
 */
package cloudapi;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.core.Observable;
import me.zhouzhuo810.zznote.api.entity.AccessKeyEntity;
import me.zhouzhuo810.zznote.api.entity.AlipayOrderEntity;
import me.zhouzhuo810.zznote.api.entity.AliyunCloudAuthResult;
import me.zhouzhuo810.zznote.api.entity.AliyunCloudCreateResult;
import me.zhouzhuo810.zznote.api.entity.AliyunCloudGetDownloadUrlResult;
import me.zhouzhuo810.zznote.api.entity.AliyunCloudListResult;
import me.zhouzhuo810.zznote.api.entity.AliyunCloudUserResult;
import me.zhouzhuo810.zznote.api.entity.BannerNoticeEntity;
import me.zhouzhuo810.zznote.api.entity.BaseResult;
import me.zhouzhuo810.zznote.api.entity.CheckUpdateEntity;
import me.zhouzhuo810.zznote.api.entity.DicListEntity;
import me.zhouzhuo810.zznote.api.entity.DonateRecordEntity;
import me.zhouzhuo810.zznote.api.entity.LocationResultEntity;
import me.zhouzhuo810.zznote.api.entity.MultiOptEntity;
import me.zhouzhuo810.zznote.api.entity.NoticeRecordEntity;
import me.zhouzhuo810.zznote.api.entity.PromoCodeEntity;
import me.zhouzhuo810.zznote.api.entity.PromoValidResult;
import me.zhouzhuo810.zznote.api.entity.RandomNameEntity;
import me.zhouzhuo810.zznote.api.entity.SignResultEntity;
import me.zhouzhuo810.zznote.api.entity.SimpleResult;
import me.zhouzhuo810.zznote.api.entity.TotalEntity;
import me.zhouzhuo810.zznote.api.entity.VipLeftDayEntity;
import me.zhouzhuo810.zznote.api.entity.WechatOrderEntity;
import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

/**
 * The app's HTTP client: the app server (dictionaries, switches, VIP, donations, notices, login,
 * uploads) and the Aliyun drive used for cloud backups. Every call answers an Observable that
 * runs the request when subscribed; a server that can't be reached ends it with the IOException.
 *
 * <p>The base addresses come from the system properties {@value #SERVER_URL_PROPERTY} and
 * {@value #DRIVE_URL_PROPERTY}, read only in {@link #serverUrl()} and {@link #driveUrl()}; without
 * them the app's own server and Aliyun's open API are used.
 */
public final class AliyunCloudApi {

    /**
     * Read on every server() call, so setting it at run time moves later calls to the new address.
     */
    public static final String SERVER_URL_PROPERTY = "zznote.server.url";
    /**
     * Read on every drive() call in the same way.
     */
    public static final String DRIVE_URL_PROPERTY = "zznote.drive.url";

    private static final String DEFAULT_SERVER_URL = "https://app.example/AndCode/";
    private static final String DEFAULT_DRIVE_URL = "https://openapi.alipan.com/";

    /**
     * Guarded by the class lock through the synchronized server() and drive(); each holds the
     * Retrofit built for the last address seen.
     */
    private static Retrofit serverRetrofit;
    private static Retrofit driveRetrofit;

    private AliyunCloudApi() {
    }

    /** Base address of the app server, ending with "/". */
    public static String serverUrl() {
        // Retrofit rejects a base address whose path doesn't end in a slash, hence withSlash.
        return withSlash(System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL));
    }

    /** Base address of the Aliyun drive open API, ending with "/". */
    public static String driveUrl() {
        return withSlash(System.getProperty(DRIVE_URL_PROPERTY, DEFAULT_DRIVE_URL));
    }

    private static String withSlash(String url) {
        // For example a value ending in /api becomes /api/, and one already ending in / is kept.
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * Each call creates a new proxy from the current server Retrofit, so a changed address applies
     * from the next call on.
     */
    public static ServerApi getInstance() {
        return server().create(ServerApi.class);
    }

    /**
     * getApi and api are aliases of getInstance; all three return a fresh ServerApi proxy.
     */
    public static ServerApi getApi() {
        return getInstance();
    }

    public static ServerApi api() {
        return getInstance();
    }

    public static UserApi getUserApi() {
        return server().create(UserApi.class);
    }

    public static OrderApi getOrderApi() {
        return server().create(OrderApi.class);
    }

    public static AuthApi getAuthApi() {
        return server().create(AuthApi.class);
    }

    public static UploadApi getUploadApi() {
        return server().create(UploadApi.class);
    }

    public static NoticeService getNoticeService() {
        return server().create(NoticeService.class);
    }

    public static CommonService getCommonService() {
        return server().create(CommonService.class);
    }

    /**
     * The only factory built from the drive Retrofit, so only DriveApi requests get the Bearer
     * prefix.
     */
    public static DriveApi getDriveApi() {
        return drive().create(DriveApi.class);
    }

    /** The Retrofit of the app server, made again when the configured address changed. */
    private static synchronized Retrofit server() {
        String url = serverUrl();
        // The base address kept by Retrofit is compared as text; when it differs, a new client and
        // Retrofit replace the old ones, and proxies made earlier keep using the old ones.
        if (serverRetrofit == null || !serverRetrofit.baseUrl().toString().equals(url)) {
            serverRetrofit = build(url, new OkHttpClient.Builder());
        }
        return serverRetrofit;
    }

    private static synchronized Retrofit drive() {
        String url = driveUrl();
        // Built on the same address check as server(), but with its own client holding the
        // interceptor.
        if (driveRetrofit == null || !driveRetrofit.baseUrl().toString().equals(url)) {
            // The callers pass the bare access token; the open API wants "Bearer <token>".
            OkHttpClient.Builder builder = new OkHttpClient.Builder().addInterceptor(new BearerInterceptor());
            driveRetrofit = build(url, builder);
        }
        return driveRetrofit;
    }

    private static Retrofit build(String url, OkHttpClient.Builder builder) {
        // Each Retrofit gets its own OkHttpClient with a 15-second connect and 30-second read and
        // write limit; running past one fails the call with an IOException.
        OkHttpClient client = builder
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        // Gson maps JSON bodies to the entity classes, and for a plain Observable of a body a
        // non-2xx status ends the stream with an HttpException; the synchronous adapter executes
        // the call when subscribed, with no scheduler of its own.
        return new Retrofit.Builder()
                .baseUrl(url)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.createSynchronous())
                .build();
    }

    /**
     * Added as an application interceptor, so it runs once per call before the request is sent.
     */
    private static final class BearerInterceptor implements Interceptor {
        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            String token = request.header("Authorization");
            // A token of abc is sent as Bearer abc; a token that already has the prefix, or no
            // header at all, passes through unchanged.
            if (token != null && !token.startsWith("Bearer ")) {
                request = request.newBuilder().header("Authorization", "Bearer " + token).build();
            }
            return chain.proceed(request);
        }
    }

    /** App server: dictionaries, switches, sign-in, updates, VIP, donations, location. */
    public interface ServerApi {

        /**
         * The file part and a map of extra parts; each map key becomes the name of its part.
         */
        @Multipart
        @POST("log/uploadFile")
        Observable<BaseResult> uploadFile(@Part MultipartBody.Part file, @PartMap Map<String, RequestBody> params);

        /**
         * Form fields are sent url-encoded, and Retrofit leaves out a field whose value is null.
         */
        @FormUrlEncoded
        @POST("dic/getDicList")
        Observable<DicListEntity> getDicList(@Field("dicType") String dicType);

        /**
         * The same endpoint as the overload above, with night sent as the text true or false.
         */
        @FormUrlEncoded
        @POST("dic/getDicList")
        Observable<DicListEntity> getDicList(@Field("dicType") String dicType, @Field("night") boolean night);

        /**
         * A null argument, such as an unknown channel, is left out of the form rather than sent
         * empty.
         */
        @FormUrlEncoded
        @POST("app/signIn")
        Observable<SignResultEntity> signIn(@Field("serverAddress") String serverAddress, @Field("deviceId") String deviceId,
                                            @Field("appVersion") String appVersion, @Field("channel") String channel);

        @FormUrlEncoded
        @POST("app/checkUpdate")
        Observable<CheckUpdateEntity> checkUpdate(@Field("manual") boolean manual, @Field("brand") String brand);

        /**
         * gender and num are sent as decimal text, and option as true or false.
         */
        @FormUrlEncoded
        @POST("tool/getRandomNames")
        Observable<RandomNameEntity> getRandomNames(@Field("deviceId") String deviceId, @Field("deviceModel") String deviceModel,
                                                    @Field("systemVersion") String systemVersion, @Field("surname") String surname,
                                                    @Field("givenName") String givenName, @Field("gender") int gender,
                                                    @Field("num") int num, @Field("option") boolean option);

        /**
         * period is sent as given; this donation records call takes no device fields.
         */
        @FormUrlEncoded
        @POST("donate/getDonateRecords")
        Observable<DonateRecordEntity> getDonateRecordsByPeriod(@Field("period") String period);

        /**
         * indexPage is an int sent as decimal text; the device id and token strings go as given,
         * or are left out when null.
         */
        @FormUrlEncoded
        @POST("donate/getMineDonateRecords")
        Observable<DonateRecordEntity> getMineDonateRecords(@Field("indexPage") int indexPage, @Field("deviceId") String deviceId,
                                                            @Field("deviceToken") String deviceToken);

        /**
         * A GET with no parameters, the only GET in this file.
         */
        @GET("donate/getDonateTotal")
        Observable<TotalEntity> getDonateTotal();

        /**
         * Two overloads share this path and differ in the fields sent: this one sends versionName
         * and versionCode, the next openId, userId and appVersion.
         */
        @FormUrlEncoded
        @POST("switch/getSwitchState")
        Observable<BaseResult> getSwitchState(@Field("switchName") String switchName, @Field("deviceId") String deviceId,
                                              @Field("versionName") String versionName, @Field("versionCode") int versionCode,
                                              @Field("nickName") String nickName, @Field("deviceModel") String deviceModel,
                                              @Field("deviceBrand") String deviceBrand, @Field("sdkVersion") int sdkVersion,
                                              @Field("androidVersion") String androidVersion);

        @FormUrlEncoded
        @POST("switch/getSwitchState")
        Observable<BaseResult> getSwitchState(@Field("switchName") String switchName, @Field("deviceId") String deviceId,
                                              @Field("openId") String openId, @Field("userId") String userId,
                                              @Field("nickName") String nickName, @Field("deviceModel") String deviceModel,
                                              @Field("deviceBrand") String deviceBrand, @Field("sdkVersion") int sdkVersion,
                                              @Field("appVersion") String appVersion);

        /**
         * A different path from getSwitchState, with a channelId field in place of userId.
         */
        @FormUrlEncoded
        @POST("switch/getSwitchStatus")
        Observable<BaseResult> getSwitchStatus(@Field("switchName") String switchName, @Field("deviceId") String deviceId,
                                               @Field("openId") String openId, @Field("channelId") String channelId,
                                               @Field("nickName") String nickName, @Field("deviceModel") String deviceModel,
                                               @Field("deviceBrand") String deviceBrand, @Field("sdkVersion") int sdkVersion,
                                               @Field("appVersion") String appVersion);

        /**
         * Sends the same fields as the first getSwitchState, except channel in place of
         * androidVersion.
         */
        @FormUrlEncoded
        @POST("donate/checkDonate")
        Observable<BaseResult> checkDonate(@Field("switchName") String switchName, @Field("deviceId") String deviceId,
                                           @Field("versionName") String versionName, @Field("versionCode") int versionCode,
                                           @Field("nickName") String nickName, @Field("deviceModel") String deviceModel,
                                           @Field("deviceBrand") String deviceBrand, @Field("sdkVersion") int sdkVersion,
                                           @Field("channel") String channel);

        /**
         * Shares its method name with OrderApi.transferVip, but posts to a different path with
         * different fields.
         */
        @FormUrlEncoded
        @POST("vip/transferVip")
        Observable<BaseResult> transferVip(@Field("code") String code, @Field("toDeviceToken") String toDeviceToken,
                                           @Field("deviceId") String deviceId, @Field("userToken") String userToken);

        /**
         * lat and lng are sent as the string form of the doubles.
         */
        @FormUrlEncoded
        @POST("tool/getLocation")
        Observable<LocationResultEntity> getLocation(@Field("userId") String userId, @Field("userToken") String userToken,
                                                     @Field("lat") double lat, @Field("lng") double lng);

        /**
         * lastGetTime is a primitive long, so it is always sent, as 0 when 0 is passed; only null
         * values are left out.
         */
        @FormUrlEncoded
        @POST("notice/getMessages")
        Observable<BaseResult> getMessages(@Field("deviceId") String deviceId, @Field("deviceInfo") String deviceInfo,
                                           @Field("lastGetTime") long lastGetTime);

        /**
         * versionCode is an int field and verCode a separate string field; both are sent.
         */
        @FormUrlEncoded
        @POST("vip/checkVip")
        Observable<VipLeftDayEntity> checkVip(@Field("deviceId") String deviceId, @Field("versionName") String versionName,
                                              @Field("versionCode") int versionCode, @Field("verCode") String verCode,
                                              @Field("deviceModel") String deviceModel, @Field("deviceBrand") String deviceBrand,
                                              @Field("deviceName") String deviceName, @Field("deviceProduct") String deviceProduct);
    }

    /** App server: account dictionaries, QQ binding, promo codes, VIP transfer reports. */
    public interface UserApi {

        /**
         * The same request as ServerApi.getDicList with the night flag, made from this interface.
         */
        @FormUrlEncoded
        @POST("dic/getDicList")
        Observable<DicListEntity> getDicList(@Field("dicType") String dicType, @Field("night") boolean night);

        @FormUrlEncoded
        @POST("user/unbindQq")
        Observable<BaseResult> unbindQq(@Field("openId") String openId, @Field("accessKey") String accessKey);

        /**
         * queryPromoCode and requestPromoCode send the same three fields to different paths.
         */
        @FormUrlEncoded
        @POST("user/queryPromoCode")
        Observable<PromoCodeEntity> queryPromoCode(@Field("deviceId") String deviceId, @Field("accountId") String accountId,
                                                   @Field("accessKey") String accessKey);

        @FormUrlEncoded
        @POST("user/requestPromoCode")
        Observable<PromoCodeEntity> requestPromoCode(@Field("deviceId") String deviceId, @Field("accountId") String accountId,
                                                     @Field("accessKey") String accessKey);

        /**
         * Sends the switch-style fields of the second getSwitchState, with accessKey and accountId
         * in place of openId and userId.
         */
        @FormUrlEncoded
        @POST("user/reportVipTransfer")
        Observable<BaseResult> reportVipTransfer(@Field("switchName") String switchName, @Field("deviceId") String deviceId,
                                                 @Field("accessKey") String accessKey, @Field("accountId") String accountId,
                                                 @Field("nickName") String nickName, @Field("deviceModel") String deviceModel,
                                                 @Field("deviceBrand") String deviceBrand, @Field("sdkVersion") int sdkVersion,
                                                 @Field("appVersion") String appVersion);

        /**
         * Returns PromoValidResult, a separate entity from the PromoCodeEntity of the two calls
         * above.
         */
        @FormUrlEncoded
        @POST("user/validatePromoCode")
        Observable<PromoValidResult> validatePromoCode(@Field("openId") String openId, @Field("accessKey") String accessKey,
                                                       @Field("promoCode") String promoCode);
    }

    /** App server: pay orders and VIP transfer by code. */
    public interface OrderApi {

        /**
         * Only this order call sends an ip field; the other order call sends the same fields
         * without it.
         */
        @FormUrlEncoded
        @POST("order/createWechatOrder")
        Observable<WechatOrderEntity> createWechatOrder(@Field("openId") String openId, @Field("accessKey") String accessKey,
                                                        @Field("priceId") String priceId, @Field("phone") String phone,
                                                        @Field("nickName") String nickName, @Field("remark") String remark,
                                                        @Field("ip") String ip);

        @FormUrlEncoded
        @POST("order/createAlipayOrder")
        Observable<AlipayOrderEntity> createAlipayOrder(@Field("openId") String openId, @Field("accessKey") String accessKey,
                                                        @Field("priceId") String priceId, @Field("phone") String phone,
                                                        @Field("nickName") String nickName, @Field("remark") String remark);

        /**
         * Unlike ServerApi.transferVip, this one identifies the caller by openId, accessKey and
         * accountId.
         */
        @FormUrlEncoded
        @POST("order/transferVip")
        Observable<BaseResult> transferVip(@Field("openId") String openId, @Field("accessKey") String accessKey,
                                           @Field("accountId") String accountId, @Field("code") String code);
    }

    /** App server: logins, QR authorisation and the Aliyun drive token exchange. */
    public interface AuthApi {

        @FormUrlEncoded
        @POST("auth/loginWithOpenId")
        Observable<AccessKeyEntity> loginWithOpenId(@Field("deviceId") String deviceId, @Field("openId") String openId,
                                                    @Field("loginType") String loginType);

        /**
         * Returns SimpleResult rather than BaseResult, so its body is mapped onto a different
         * entity class.
         */
        @FormUrlEncoded
        @POST("auth/authLogin")
        Observable<SimpleResult> authLogin(@Field("userId") String userId, @Field("qqId") String qqId,
                                           @Field("content") String content);

        /**
         * The fields carry the OAuth names; a null code or refresh_token is left out, so the same
         * method can send either a code exchange or a refresh.
         */
        @FormUrlEncoded
        @POST("auth/aliyunToken")
        Observable<AliyunCloudAuthResult> getToken(@Field("grant_type") String grantType, @Field("code") String code,
                                                   @Field("refresh_token") String refreshToken);
    }

    /** App server: multipart uploads. */
    public interface UploadApi {

        /**
         * The map comes first here and the file part second, the reverse of uploadLog; Retrofit
         * builds the parts in parameter order.
         */
        @Multipart
        @POST("remark/addRemark")
        Observable<BaseResult> addRemark(@PartMap Map<String, RequestBody> params, @Part MultipartBody.Part image);

        /**
         * Posts to the same path as ServerApi.uploadFile with the same parts.
         */
        @Multipart
        @POST("log/uploadFile")
        Observable<BaseResult> uploadLog(@Part MultipartBody.Part file, @PartMap Map<String, RequestBody> params);
    }

    /** App server: notices. */
    public interface NoticeService {

        /**
         * getBannerNotice and getMultiOpt send the same four fields to different paths.
         */
        @FormUrlEncoded
        @POST("notice/getBannerNotice")
        Observable<BannerNoticeEntity> getBannerNotice(@Field("deviceId") String deviceId, @Field("versionName") String versionName,
                                                       @Field("deviceModel") String deviceModel, @Field("deviceBrand") String deviceBrand);

        @FormUrlEncoded
        @POST("notice/getMultiOpt")
        Observable<MultiOptEntity> getMultiOpt(@Field("deviceId") String deviceId, @Field("versionName") String versionName,
                                               @Field("deviceModel") String deviceModel, @Field("deviceBrand") String deviceBrand);

        @FormUrlEncoded
        @POST("notice/getNoticeRecords")
        Observable<NoticeRecordEntity> getNoticeRecords(@Field("deviceId") String deviceId, @Field("deviceModel") String deviceModel,
                                                        @Field("deviceBrand") String deviceBrand, @Field("indexPage") int indexPage);
    }

    /** App server: switch configuration and notice reactions. */
    public interface CommonService {

        /**
         * Same fields as ServerApi.checkDonate, sent to the switch configuration path.
         */
        @FormUrlEncoded
        @POST("switch/getSwitchConfig")
        Observable<BaseResult> getSwitchConfig(@Field("switchName") String switchName, @Field("deviceId") String deviceId,
                                               @Field("versionName") String versionName, @Field("versionCode") int versionCode,
                                               @Field("nickName") String nickName, @Field("deviceModel") String deviceModel,
                                               @Field("deviceBrand") String deviceBrand, @Field("sdkVersion") int sdkVersion,
                                               @Field("channel") String channel);

        /**
         * markKnown and supportOrOppose both identify the notice by the id field; supportOrOppose
         * adds support as true or false.
         */
        @FormUrlEncoded
        @POST("notice/markKnown")
        Observable<BaseResult> markKnown(@Field("id") String id);

        @FormUrlEncoded
        @POST("notice/supportOrOppose")
        Observable<BaseResult> supportOrOppose(@Field("id") String id, @Field("support") boolean support);
    }

    /**
     * Aliyun drive open API. The token is the bare access token; JSON bodies are built by the
     * callers. Calls whose HTTP status the callers read answer the whole Response.
     */
    public interface DriveApi {

        /**
         * A POST with no body; the token header is its only input.
         */
        @POST("adrive/v1.0/user/getDriveInfo")
        Observable<AliyunCloudUserResult> getUserInfo(@Header("Authorization") String accessToken);

        /**
         * A plain body type, so a non-2xx status ends the stream with an HttpException instead of
         * a value.
         */
        @POST("adrive/v1.0/openFile/list")
        Observable<AliyunCloudListResult> listFiles(@Header("Authorization") String accessToken, @Body RequestBody body);

        /**
         * Wrapped in Response, so a non-2xx status still arrives as a value whose code and error
         * body the caller can read.
         */
        @POST("adrive/v1.0/openFile/create")
        Observable<Response<AliyunCloudCreateResult>> createFolder(@Header("Authorization") String accessToken, @Body RequestBody body);

        /**
         * The same endpoint and signature as createFolder; only the JSON body built by the caller
         * tells a file from a folder.
         */
        @POST("adrive/v1.0/openFile/create")
        Observable<Response<AliyunCloudCreateResult>> createFile(@Header("Authorization") String accessToken, @Body RequestBody body);

        /**
         * ResponseBody is passed through unconverted, and the caller must close it or read it
         * fully to free the connection.
         */
        @POST("adrive/v1.0/openFile/complete")
        Observable<ResponseBody> completeUpload(@Header("Authorization") String accessToken, @Body RequestBody body);

        @POST("adrive/v1.0/openFile/getDownloadUrl")
        Observable<Response<AliyunCloudGetDownloadUrlResult>> getDownloadUrl(@Header("Authorization") String accessToken, @Body RequestBody body);

        /**
         * Like completeUpload, the raw body is handed back unconverted, so closing it is up to the
         * caller.
         */
        @POST("adrive/v1.0/openFile/delete")
        Observable<ResponseBody> delete(@Header("Authorization") String accessToken, @Body RequestBody body);
    }
}
