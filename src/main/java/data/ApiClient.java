package data;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.GsonBuilder;
import com.spacemushrooms.stickery.R;

import io.dorrolor.stickery.Models.ArtistPackAPI;
import io.dorrolor.stickery.Models.Category;
import io.dorrolor.stickery.Models.SharePackResponseAPI;
import io.dorrolor.stickery.Models.StickerPack;
import io.dorrolor.stickery.StickeryApp;
import io.reactivex.Observable;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Retrofit clients for the sticker server, the image host and the Telegram Bot API. The server's
 * base URL is the system property "stickery.server" when set, else R.string.server_url.
 */
public class ApiClient {
    private static Retrofit retrofit;

    /** The sticker server: categories, packs, artist and shared packs, Telegram bots, images. */
    public interface StickerService {
        @GET("categories")
        Call<List<Category>> getCategories();

        @GET("packs/{id}")
        Call<StickerPack> getStickerPack(@Path("id") int id);

        @GET("artist-packs/{shareId}")
        Call<ArtistPackAPI> getArtistPack(@Path("shareId") String shareId);

        @GET("shared-packs/{shareId}")
        Call<StickerPack> getSharedPack(@Path("shareId") String shareId);

        @POST("shared-packs")
        Call<SharePackResponseAPI> sharePack(@Body StickerPack pack);

        @GET("telegram-bots")
        Call<ResponseBody> getTelegramBots();

        @GET
        Call<ResponseBody> downloadFile(@Url String url);

        @GET
        Call<ResponseBody> downloadImage(@Url String url);
    }

    /** Image downloads of the WhatsApp export; the sticker images are zipped together. */
    public interface DownloadService {
        @GET
        Call<ResponseBody> downloadTray(@Url String url);

        @GET
        Observable<ResponseBody> downloadImage(@Url String url);
    }

    /** Telegram Bot API sticker-set methods, each called on a full URL built from a bot's base URL. */
    public interface TelegramService {
        @Multipart
        @POST
        Call<ResponseBody> createNewStickerSet(@Url String url, @Part("user_id") RequestBody userId, @Part("name") RequestBody name, @Part("title") RequestBody title, @Part("emojis") RequestBody emojis, @Part MultipartBody.Part pngSticker);

        @Multipart
        @POST
        Observable<ResponseBody> addStickerToSet(@Url String url, @Part("user_id") RequestBody userId, @Part("name") RequestBody name, @Part("emojis") RequestBody emojis, @Part MultipartBody.Part pngSticker);

        @GET
        Call<ResponseBody> getStickerSet(@Url String url, @Query("name") String name);

        @FormUrlEncoded
        @POST
        Observable<ResponseBody> deleteStickerFromSet(@Url String url, @Field("sticker") String sticker);
    }

    /**
     * Built again when the base URL setting changes. Callbacks run on the main thread, as Retrofit
     * does on Android, because they touch views and the activities' Realm.
     */
    private static synchronized Retrofit retrofit() {
        String baseUrl = System.getProperty("stickery.server", StickeryApp.getAppContext().getString(R.string.server_url));
        if (retrofit == null || !retrofit.baseUrl().toString().equals(baseUrl)) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create()))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .callbackExecutor(mainHandler::post)
                    .build();
        }
        return retrofit;
    }

    public static StickerService getService() {
        return retrofit().create(StickerService.class);
    }

    public static StickerService getInstance() {
        return getService();
    }

    public static StickerService getBackendService() {
        return getService();
    }

    public static DownloadService getDownloadService() {
        return retrofit().create(DownloadService.class);
    }

    public static TelegramService getTelegramService() {
        return retrofit().create(TelegramService.class);
    }
}
