// Part of the API stand-in (see ApiServer): the user's own profile (fields edited and images
// uploaded are kept on the user) and their notifications, made from what the stand-in holds: the
// community's announcements and a welcome dated when the account was created.
package standin;

import static standin.ApiServer.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import standin.ApiServer.Fail;
import standin.ApiServer.Upload;
import standin.ApiServer.User;

public final class Profile {
    private Profile() {
    }

    static void register(ApiServer s) {
        s.on("community_profile", r -> {
            User u = r.user();
            JsonObject p = u.profile.deepCopy();
            p.addProperty("username", u.username);
            p.addProperty("email", u.email);
            if (p.has("avatar")) p.add("avatar_url", p.get("avatar"));
            return obj("userProfile", p, "points", obj("available", u.balance("points")));
        });
        s.on("community_profile_update", r -> {
            User u = r.user();
            r.required("nickname", "请输入昵称");
            for (String key : new String[] {"nickname", "bio", "gender", "location", "birthday"}) u.profile.addProperty(key, r.str(key));
            return ApiServer.message(obj(), "资料已保存");
        });
        s.on("community_profile_upload", r -> {
            User u = r.user();
            List<Upload> images = r.uploads("image");
            if (images.isEmpty()) throw new Fail("请选择图片");
            String url = s.store(images.get(0));
            u.profile.addProperty("avatar".equals(r.str("profile_field")) ? "avatar" : "background_url", url);
            return ApiServer.message(obj("url", url), "图片已更新");
        });
        s.on("community_notifications", r -> {
            User u = r.user();
            JsonArray list = new JsonArray();
            for (JsonObject a : s.community.announcements) list.add(obj("title", a.get("title"), "content", a.get("content")));
            list.add(obj("title", "欢迎加入 FISS", "content", u.username + "，你的账号已注册成功。",
                    "created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(u.createdAt))));
            return obj("list", list);
        });
    }
}
