// Part of the API stand-in (see ApiServer): accounts and sessions. Codes "sent by email" are kept
// in mailbox, where a tester reads them as a user reads their mail.
package standin;

import static standin.ApiServer.obj;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import standin.ApiServer.Fail;
import standin.ApiServer.User;

public final class Auth {
    private Auth() {
    }

    static void register(ApiServer s) {
        Map<String, String> mailbox = s.mailbox;
        Random random = new Random();
        s.on("api_endpoints", r -> obj("list", new String[] {s.base()}));
        s.on("send_email_code", r -> {
            String email = r.required("email", "请输入邮箱").toLowerCase();
            if (s.userByEmail(email) != null) throw new Fail("该邮箱已注册");
            mailbox.put(email, String.format("%06d", random.nextInt(1000000)));
            return ApiServer.message(obj(), "验证码已发送至 " + email);
        });
        s.on("send_reset_code", r -> {
            String email = r.required("email", "请输入邮箱").toLowerCase();
            if (s.userByEmail(email) == null) throw new Fail("该邮箱未注册");
            mailbox.put(email, String.format("%06d", random.nextInt(1000000)));
            return ApiServer.message(obj(), "验证码已发送至 " + email);
        });
        s.on("register", r -> {
            String username = r.required("username", "请输入用户名");
            String email = r.required("email", "请输入邮箱").toLowerCase();
            String password = r.required("password", "请输入密码");
            if (s.userByName(username) != null) throw new Fail("用户名已被占用");
            if (s.userByEmail(email) != null) throw new Fail("该邮箱已注册");
            if (!mailbox.containsKey(email) || !mailbox.get(email).equals(r.str("verify_code"))) throw new Fail("邮箱验证码不正确");
            User inviter = null;
            if (!r.str("invite_code").isEmpty()) {
                for (User u : s.users.values()) if (u.inviteCode.equalsIgnoreCase(r.str("invite_code"))) inviter = u;
                if (inviter == null) throw new Fail("邀请码不存在");
            }
            mailbox.remove(email);
            User u = s.addUser(username, email, password, inviter == null ? 0 : inviter.id);
            s.login(u);
            return ApiServer.message(obj("user_id", u.id, "username", u.username), "注册成功");
        });
        s.on("login", r -> {
            User u = s.userByEmail(r.str("email"));
            if (u == null || !u.password.equals(r.str("password"))) throw new Fail("邮箱或密码错误");
            s.login(u);
            return ApiServer.message(obj("user_id", u.id, "username", u.username), "登录成功");
        });
        s.on("check", r -> {
            User u = r.userOrNull();
            return u == null ? obj() : obj("user_id", u.id, "username", u.username);
        });
        s.on("logout", r -> {
            s.logout(r);
            return ApiServer.message(obj(), "已退出登录");
        });
        s.on("reset_password", r -> {
            String email = r.str("email").toLowerCase();
            User u = s.userByEmail(email);
            if (u == null || !r.str("code").equals(mailbox.get(email))) throw new Fail("验证码不正确");
            u.password = r.required("new_password", "请输入新密码");
            mailbox.remove(email);
            return ApiServer.message(obj(), "密码已重置");
        });
    }
}
