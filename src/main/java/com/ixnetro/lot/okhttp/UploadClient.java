/*
 * Posts files to the server as a multipart form and hands the raw reply text, or the IO error, to
 * an UploadCallback. uploadFile blocks the calling thread. uploadImage runs uploadFile on a new
 * thread and parses the reply as BaseResp<ImageBean>. When the code is 0, it sends an image chat
 * message through ChatRoomManager's client, then posts UploadStatusEvent with whether the message
 * went out. One OkHttpClient with HeaderInterceptor serves every upload.
 */
package com.ixnetro.lot.okhttp;

import com.google.gson.reflect.TypeToken;
import com.ixnetro.base.http.HeaderInterceptor;
import com.ixnetro.base.model.BaseResp;
import com.ixnetro.base.utils.AppConfig;
import com.ixnetro.base.utils.JsonUtils;
import com.ixnetro.lot.entity.ImageBean;
import com.ixnetro.lot.event.UploadStatusEvent;
import com.ixnetro.lot.helper.ChatMessageFactory;
import com.ixnetro.lot.manager.ChatRoomManager;
import com.ixnetro.lot.util.UserSession;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Uploads the chat's files (multipart part "file") with the user's session. */
public final class UploadClient {

    /**
     * uploadFile calls onFailure when the call or reading the body throws IOException, and
     * onResponse otherwise, both on its own thread.
     */
    public interface UploadCallback {
        void onFailure(Request request, IOException e);

        void onResponse(Request request, String response);
    }

    private static final UploadClient INSTANCE = new UploadClient();
    private final OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new HeaderInterceptor()).build();

    private UploadClient() {
    }

    public static UploadClient getInstance() {
        return INSTANCE;
    }

    /** Uploads on the calling thread and answers there. */
    public void uploadFile(String url, String fileName, File file, String mime, UploadCallback callback) {
        Request request = new Request.Builder().url(url).post(new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName, RequestBody.create(MediaType.parse(mime), file)).build()).build();
        // try-with-resources closes the response so its connection is freed; execute does not
        // throw on an HTTP error status, so a 4xx or 5xx body still reaches onResponse.
        try (Response response = client.newCall(request).execute()) {
            callback.onResponse(request, response.body().string());
        } catch (IOException e) {
            callback.onFailure(request, e);
        }
    }

    /**
     * Uploads an image in the background and sends it to the room entered last as the user's
     * message; posts an UploadStatusEvent with the outcome.
     */
    public void uploadImage(File file) {
        // The room is read before the thread starts, so the image goes to the room that was
        // current when the upload began.
        String roomId = UserSession.getInstance().roomId;
        new Thread(() -> uploadFile(AppConfig.getInstance().getApiBase() + "/upload/image", file.getName(), file, "image/jpeg", new UploadCallback() {
            @Override
            public void onFailure(Request request, IOException e) {
                EventBus.getDefault().post(new UploadStatusEvent(false));
            }

            @Override
            public void onResponse(Request request, String response) {
                BaseResp<ImageBean> resp = JsonUtils.fromJson(response, new TypeToken<BaseResp<ImageBean>>() {
                }.getType());
                // The checks short-circuit: a null reply, a null code or a nonzero code sends
                // nothing, and the null check keeps the Integer unboxing from throwing.
                boolean sent = resp != null && resp.code != null && resp.code == 0 && ChatRoomManager.getInstance().getClient().send(JsonUtils.toJson(
                        ChatMessageFactory.createImageMessage(resp.data, roomId, UserSession.getInstance().currentRole)));
                // The event is posted from the upload thread.
                EventBus.getDefault().post(new UploadStatusEvent(sent));
            }
        })).start();
    }
}
