/*
 * Tests two things about sync. A preferences snapshot (SASettings) must survive a Parcel round
 * trip and write its values back. Every REST client built by RetrofitHelper must add the device
 * headers and its own Authorization header. The private helpers work as a chain: retrofitOf
 * recovers the Retrofit behind a proxy interface, sent pushes a dummy request through that
 * Retrofit's OkHttp interceptors and captures it, and json serializes an empty SASettings with
 * that Retrofit's own converter. Nothing goes over the network because the last interceptor
 * answers every call itself.
 */
package com.server.auditor.ssh.client.synchronization;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.os.Parcel;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;
import com.server.auditor.ssh.client.synchronization.retrofit.SyncRestInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.annotation.Annotation;
import java.lang.reflect.*;
import java.util.*;

import okhttp3.*;
import okio.Buffer;
import retrofit2.Retrofit;

@RunWith(RobolectricTestRunner.class)
public class SyncModelsTest {

    private final App app = App.getInstance();
    private final SharedPreferences prefs = app.getPreferences();

    @Test
    public void settingsSnapshotSurvivesAParcelAndAppliesBack() {
        // The values are written before SASettings is constructed, because the constructor takes
        // its snapshot from the preferences. The stored display name "Material Light" comes back
        // from the snapshot as "material_light".
        prefs.edit().putString("color_scheme_settings", "Material Light").putBoolean(app.getString(R.string.settings_key_sync_identities), true)
                .putBoolean("use_ssh_agent_forwarding", false).commit();
        SASettings settings = new SASettings(app);
        assertEquals("material_light", settings.getColorScheme());
        Parcel parcel = Parcel.obtain();
        settings.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at the end, so it must be rewound before
        // createFromParcel can read the fields back.
        parcel.setDataPosition(0);
        SASettings copy = SASettings.CREATOR.createFromParcel(parcel);
        // The preferences are wiped, and forwarding is set to the opposite value, so each later
        // assertion proves that apply wrote the value carried in the parcel copy rather than one
        // left over.
        prefs.edit().clear().putBoolean("use_ssh_agent_forwarding", true).commit();
        copy.apply(app);
        assertEquals("Material Light", prefs.getString("color_scheme_settings", null));
        assertTrue(SyncServiceHelper.isIdentitySynced());
        assertFalse(prefs.getBoolean("use_ssh_agent_forwarding", true));
    }

    /** The Retrofit behind a SyncRestInterface made by RetrofitHelper. */
    private static Retrofit retrofitOf(SyncRestInterface api) throws Exception {
        // Retrofit.create builds a dynamic proxy whose InvocationHandler is an inner class of
        // Retrofit, so the handler's synthetic outer reference "this$0" is the Retrofit that made
        // it.
        InvocationHandler handler = Proxy.getInvocationHandler(api);
        Field outer = handler.getClass().getDeclaredField("this$0");
        outer.setAccessible(true);
        return (Retrofit) outer.get(handler);
    }

    /** The request as the client's interceptors send it; answered here, nothing leaves the JVM. */
    private static Request sent(Retrofit retrofit) throws Exception {
        // A one-element array lets the lambda hand the captured request out, since a lambda can
        // only capture effectively final locals.
        Request[] seen = new Request[1];
        // The interceptor is appended after the client's existing application interceptors, so it
        // sees the headers they added. It returns a 204 without calling chain.proceed, so the
        // dummy URL is never contacted.
        OkHttpClient client = ((OkHttpClient) retrofit.callFactory()).newBuilder().addInterceptor(chain -> {
            seen[0] = chain.request();
            return new Response.Builder().request(seen[0]).protocol(Protocol.HTTP_1_1).code(204).message("")
                    .body(ResponseBody.create(null, "")).build();
        }).build();
        client.newCall(new Request.Builder().url("http://127.0.0.1:9/").build()).execute().close();
        return seen[0];
    }

    private static String json(Retrofit retrofit) throws Exception {
        Buffer buffer = new Buffer();
        // The converter comes from this Retrofit's own configuration, so whether null fields are
        // written depends on how the client was built.
        retrofit.<SASettings>requestBodyConverter(SASettings.class, new Annotation[0], new Annotation[0])
                .convert(new SASettings()).writeTo(buffer);
        return buffer.readUtf8();
    }

    @Test
    public void everyClientSendsDeviceHeadersAndItsAuthorization() throws Exception {
        List<Retrofit> clients = Arrays.asList(
                retrofitOf(RetrofitHelper.getRegularSyncRestInterface()),
                retrofitOf(RetrofitHelper.getAuthSyncRestInterface("user", "pw", "push")),
                retrofitOf(RetrofitHelper.getAuthSyncRestInterface("user", "pw", null)),
                retrofitOf(RetrofitHelper.getAuthSyncRestInterface(new ApiKey("user", "key"))),
                retrofitOf(RetrofitHelper.getAuthSyncRestInterfaceWithoutSerializeNulls(new ApiKey("user", "key"))));
        // auth and push are indexed in step with the clients list. The regular client sends no
        // Authorization, the password clients send Basic, and the API-key clients send "ApiKey
        // user:key".
        String[] auth = {null, "Basic dXNlcjpwdw==", "Basic dXNlcjpwdw==", "ApiKey user:key", "ApiKey user:key"};
        // Only the client built with the "push" argument sends a push token. Headers.get returns
        // null for an absent header, so a null argument means the header is left out.
        String[] push = {null, "push", null, null, null};
        for (int i = 0; i < clients.size(); i++) {
            Headers h = sent(clients.get(i)).headers();
            // The expected device token is whatever the preferences hold, so if none is stored
            // both sides are null.
            assertEquals(Arrays.asList(auth[i], push[i], prefs.getString("device_token", null), "android", "1.0",
                    android.os.Build.VERSION.RELEASE), Arrays.asList(h.get("Authorization"), h.get("X-SA-DEVICE-PUSH-TOKEN"),
                    h.get("X-SA-DEVICE-TOKEN"), h.get("X-SA-DEVICE-TYPE"), h.get("X-SA-DEVICE-APP-VERSION"),
                    h.get("X-SA-DEVICE-OS-VERSION")));
        }
        // Client 3 serializes nulls, so the unset color scheme appears as an explicit null. Client
        // 4 was built without that setting, so the key is dropped entirely.
        assertTrue(json(clients.get(3)).contains("\"color_scheme\":null"));
        assertFalse(json(clients.get(4)).contains("color_scheme"));
    }
}
