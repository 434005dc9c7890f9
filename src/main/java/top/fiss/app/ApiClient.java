/*
 * Builds Retrofit calls to the app's API service and attaches a shared set of client and device
 * parameters to each request. get and post merge caller parameters over these defaults into one
 * map. upload sends the same values as text parts beside one or more file parts. Each call needs
 * FissApplication.get(), since both the device values and the API service come from it.
 */
package top.fiss.app;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;

public final class ApiClient {
    private ApiClient(){}
    /**
     * Builds a new ordered map on each call, so callers can change it freely. Device values are
     * added last and overwrite any key with the same name set above.
     */
    private static Map<String,String> access(){
        Map<String,String> m=new LinkedHashMap<>();
        m.put("app_client","uni-app");
        m.put("client_type","app");
        m.put("app_platform","uni-app");
        m.put("app_key","YOUR_APP_KEY");
        m.put("app_version_code",String.valueOf(BuildConfig.VERSION_CODE));
        m.put("app_version",BuildConfig.VERSION_NAME);
        m.putAll(DeviceInfo.values(FissApplication.get()));
        return m;
    }
    /**
     * Extra entries are added after the defaults, so a caller key with the same name replaces the
     * default value.
     */
    public static Call<JsonObject> get(String path, Map<String,String> extra){ Map<String,String> m=access(); if(extra!=null)m.putAll(extra); return FissApplication.get().api().get(path,m); }
    public static Call<JsonObject> post(String path, Map<String,String> extra){ Map<String,String> m=access(); if(extra!=null)m.putAll(extra); return FissApplication.get().api().post(path,m); }
    /**
     * Reads pairs two at a time and drops an odd trailing key. String.valueOf turns null into
     * "null". Example: params("id", 5, "x") gives {id=5}.
     */
    public static Map<String,String> params(Object... kv){ Map<String,String> m=new LinkedHashMap<>(); for(int i=0;i+1<kv.length;i+=2)m.put(String.valueOf(kv[i]),String.valueOf(kv[i+1])); return m; }
    public static Call<JsonObject> upload(String path, String field, File file, String mime, Map<String,String> extra) { return upload(path, field, Collections.singletonList(file), mime, extra); }
    public static Call<JsonObject> upload(String path, String field, List<File> files, String mime, Map<String,String> extra) {
        List<MultipartBody.Part> parts=new ArrayList<>();
        // Every file is sent under the same field name with its own file name. A null mime is sent
        // as application/octet-stream.
        for(File f:files){ RequestBody body=RequestBody.create(f,MediaType.parse(mime==null?"application/octet-stream":mime)); parts.add(MultipartBody.Part.createFormData(field,f.getName(),body)); }
        // Extra fields override defaults with the same name, and null values are sent as empty
        // text.
        Map<String,RequestBody> fields=new LinkedHashMap<>(); for(Map.Entry<String,String> e:access().entrySet())fields.put(e.getKey(),plain(e.getValue())); if(extra!=null)for(Map.Entry<String,String> e:extra.entrySet())fields.put(e.getKey(),plain(e.getValue()));
        return FissApplication.get().api().upload(path,parts,fields);
    }
    private static RequestBody plain(String v){ return RequestBody.create(v==null?"":v,MediaType.parse("text/plain")); }
}
