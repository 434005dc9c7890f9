/*
 * Shows the logged-in user's invite code, invite link, a QR image of the link, income totals and
 * share rates from "community_invite_team". If that request fails, it shows the error and then
 * tries "get_invite_info", which fills in only the code, the link and simpler counts. The
 * inviteCode and inviteLink fields are shared with the copy and share buttons, and they stay empty
 * until a load succeeds. A user who is not logged in is sent to the login screen instead.
 */
package top.fiss.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.JsonObject;

import java.net.URLEncoder;

public class TeamActivity extends BaseActivity {
    private TextView code,link,stats,rates,state;
    private ImageView qr;
    private String inviteCode="",inviteLink="";
    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        // The return stops setContentView and load() from running for a screen that is already
        // finishing.
        if(!FissApplication.get().session().isLoggedIn()){startActivity(new Intent(this,LoginActivity.class));finish();return;}
        setContentView(R.layout.activity_team);
        code=findViewById(R.id.team_code);link=findViewById(R.id.team_link);stats=findViewById(R.id.team_stats);
        rates=findViewById(R.id.team_rates);state=findViewById(R.id.team_state);qr=findViewById(R.id.team_qr);
        findViewById(R.id.team_back).setOnClickListener(v->finish());
        findViewById(R.id.team_copy_code).setOnClickListener(v->copy(inviteCode,"邀请码已复制"));
        findViewById(R.id.team_share).setOnClickListener(v->share());
        findViewById(R.id.team_members).setOnClickListener(v->startActivity(new Intent(this,TeamMembersActivity.class)));
        findViewById(R.id.team_income).setOnClickListener(v->startActivity(new Intent(this,TeamIncomeActivity.class)));
        load();
    }
    private void load(){
        state.setText(R.string.status_loading_team);
        ApiClient.get("community_invite_team",null).enqueue(new ApiCallback(){
            @Override public void onSuccess(JsonObject d,String m){
                // invite_code is preferred and refer_code is the fallback, so either server field
                // fills the code.
                inviteCode=value(d,"invite_code",value(d,"refer_code",""));
                // When the server gives no link, one is built from the code. If both are empty the
                // link stays empty, and no QR image is requested.
                inviteLink=value(d,"invite_link",inviteCode.isEmpty()?"":"https://www.invite.example/login.php?ref="+inviteCode);
                code.setText("我的邀请码\n"+(inviteCode.isEmpty()?"生成中":inviteCode));
                link.setText(inviteLink);
                if(!inviteLink.isEmpty()){
                    // The QR image comes from the public qrserver API, with the link URL-encoded
                    // as its data. Any exception while building the URL is swallowed, which leaves
                    // the image view unchanged.
                    try{String qrUrl="https://api.qrserver.com/v1/create-qr-code/?size=420x420&margin=18&data="+URLEncoder.encode(inviteLink,"UTF-8");Glide.with(getApplicationContext()).load(qrUrl).into(qr);}catch(Exception ignored){}
                }
                // A missing or non-object "income" becomes an empty object, so each of its totals
                // shows "0".
                JsonObject income=d.has("income")&&d.get("income").isJsonObject()?d.getAsJsonObject("income"):new JsonObject();
                JsonObject fcoinIncome=d.has("fcoin_income")&&d.get("fcoin_income").isJsonObject()?d.getAsJsonObject("fcoin_income"):new JsonObject();
                // The first line reads fcoin_income.total, while the "history" line and the invite
                // counts read the income object.
                stats.setText("团队视频 FC币收益  "+value(fcoinIncome,"total","0")+"\n历史 FC币收益  "+value(income,"total","0")+"\n直接邀请  "+value(income,"direct_count","0")+" 人\n间接邀请  "+value(income,"indirect_count","0")+" 人");
                JsonObject r=d.has("rates")&&d.get("rates").isJsonObject()?d.getAsJsonObject("rates"):new JsonObject();
                rates.setText("分成规则\n直推成员观看："+percent(r,"level_one")+"\n间推成员观看："+percent(r,"level_two"));
                state.setText("");
            }
            // The error text remains on the state view even if the fallback then succeeds, because
            // fallback() never clears it.
            @Override public void onError(String m){state.setText(m);fallback();}
        });
    }
    private void fallback(){
        ApiClient.get("get_invite_info",null).enqueue(new ApiCallback(){
            @Override public void onSuccess(JsonObject d,String m){
                // This path sets no QR image and no rates text, so those views keep whatever they
                // showed before.
                inviteCode=value(d,"refer_code","");inviteLink=value(d,"invite_link","");code.setText("我的邀请码\n"+inviteCode);link.setText(inviteLink);
                stats.setText("直接邀请 "+value(d,"team_count","0")+" 人\n团队总人数 "+value(d,"total_team_count","0")+" 人\n团队总收益 "+value(d,"total_team_income","0"));
            }
            @Override public void onError(String m){state.setText(m);}
        });
    }
    private void copy(String v,String msg){
        // Empty means the invite code has not loaded yet, so nothing is copied and no message
        // appears.
        if(v.isEmpty())return;
        ((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("FISS",v));
        state.setText(msg);
    }
    private String percent(JsonObject o,String k){
        // The rate is a fraction rounded to a whole percent: 0.125 gives round(12.5) = 13, shown
        // as "13%". A missing key or a non-numeric value throws, and that shows as "0%".
        try{return Math.round(o.get(k).getAsDouble()*100)+"%";}catch(Exception e){return "0%";}
    }
    private void share(){
        // As with copy, sharing does nothing until an invite code has loaded.
        if(inviteCode.isEmpty())return;
        Intent i=new Intent(Intent.ACTION_SEND);i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT,"加入 FISS，我的邀请码："+inviteCode+"\n"+inviteLink);
        startActivity(Intent.createChooser(i,"分享邀请"));
    }
    private String value(JsonObject o,String k,String d){String v=ApiCallback.text(o,k);return v.isEmpty()?d:v;}
}
