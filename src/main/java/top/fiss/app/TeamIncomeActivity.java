/*
 * Lists the user's team income by sending three requests at once: level stats, the first page of
 * team income records, and task referral income. Each request appends white text cards to the same
 * list in whatever order the responses arrive. Every success or error calls done(), and after the
 * third call the empty-state text is shown or hidden according to whether any card was added.
 */
package top.fiss.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class TeamIncomeActivity extends BaseActivity{
    // number of requests still outstanding before the empty state is decided
    private LinearLayout list;private TextView state;private int pending=3;
    @Override protected void onCreate(Bundle b){
        super.onCreate(b);setContentView(R.layout.activity_community_list);
        list=findViewById(R.id.community_list_items);state=findViewById(R.id.community_list_state);
        ((TextView)findViewById(R.id.community_list_title)).setText(R.string.title_team_income);
        findViewById(R.id.community_list_back).setOnClickListener(v->finish());
        load();
    }
    private void load(){
        state.setText(R.string.status_loading_income);
        ApiClient.get("team_income_stats",null).enqueue(new ApiCallback(){
            @Override public void onSuccess(JsonObject d,String m){for(JsonElement e:array(d))if(e.isJsonObject())addStat(e.getAsJsonObject());done();}
            @Override public void onError(String m){done();}
        });
        // These two requests plus the stats request are the three that pending counts, so the
        // start value must match the number of requests made here.
        request("team_income_records",true);request("task_team_income",false);
    }
    private void request(String action,boolean page){
        ApiClient.get(action,page?ApiClient.params("page","1"):null).enqueue(new ApiCallback(){
            @Override public void onSuccess(JsonObject d,String m){
                // Paged results are read from "records" when it is an array, otherwise from
                // "list". The unpaged task income is always read from "list".
                for(JsonElement e:page&&d.has("records")&&d.get("records").isJsonArray()?d.getAsJsonArray("records"):array(d))
                    if(e.isJsonObject())addRecord(e.getAsJsonObject(),page?"团队收益":"任务裂变收益");
                done();
            }
            @Override public void onError(String m){done();}
        });
    }
    /**
     * A missing or non-array "list" becomes an empty array, so the caller adds no cards but still
     * calls done().
     */
    private JsonArray array(JsonObject d){return d.has("list")&&d.get("list").isJsonArray()?d.getAsJsonArray("list"):new JsonArray();}
    private void addRecord(JsonObject i,String t){addText(t+"\n来源："+value(i,"from_username","-")+"\n+"+value(i,"amount","0")+" "+value(i,"currency","SPX001")+" · "+value(i,"created_at","-"));}
    private void addStat(JsonObject i){addText("第 "+value(i,"level","-")+" 级统计\n成员 "+value(i,"count","0")+" 人 · 累计 "+value(i,"total","0")+" SPX001");}
    private void addText(String s){TextView t=new TextView(this);t.setText(s);t.setTextSize(16);t.setPadding(dp(16),dp(16),dp(16),dp(16));t.setBackgroundColor(getColor(android.R.color.white));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);p.setMargins(0,0,0,dp(10));t.setLayoutParams(p);list.addView(t);}
    /**
     * The loading text stays until pending reaches 0. pending is never reset, so this screen is
     * built to load only once.
     */
    private void done(){if(--pending==0){state.setVisibility(list.getChildCount()==0?View.VISIBLE:View.GONE);state.setText(list.getChildCount()==0?"暂无团队收益记录":"");}}    private String value(JsonObject o,String k,String d){String v=ApiCallback.text(o,k);return v.isEmpty()?d:v;}
}
