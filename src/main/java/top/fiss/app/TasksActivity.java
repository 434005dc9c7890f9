/*
 * Shows the task list as tappable text cards, built from the "tasks" action, along with buttons to
 * publish a task or open the task records screen in one of four modes. Tapping a card requests
 * that task's detail and shows it in a dialog. The dialog's accept button posts "accept_task" and,
 * on success, runs load() again so the list is rebuilt. The card text, the dialog text and the
 * task id all read fields through value(), so missing or empty fields show a placeholder instead
 * of failing.
 */
package top.fiss.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class TasksActivity extends BaseActivity{
    private LinearLayout list; private TextView state;
    @Override protected void onCreate(Bundle b){
        super.onCreate(b); setContentView(R.layout.activity_tasks);
        list=findViewById(R.id.tasks_items); state=findViewById(R.id.tasks_state);
        findViewById(R.id.tasks_back).setOnClickListener(v->finish());
        findViewById(R.id.tasks_publish).setOnClickListener(v->startActivity(new Intent(this,TaskPublishActivity.class)));
        findViewById(R.id.tasks_published).setOnClickListener(v->records("published"));
        findViewById(R.id.tasks_accepted).setOnClickListener(v->records("accepted"));
        findViewById(R.id.tasks_submitted).setOnClickListener(v->records("submitted"));
        findViewById(R.id.tasks_review).setOnClickListener(v->records("review"));
        load();
    }
    /**
     * Each call clears the list and rebuilds it from scratch, so it can run again after an accept
     * without leaving duplicate cards.
     */
    private void load(){
        state.setText(R.string.status_loading_tasks);
        ApiClient.get("tasks",null).enqueue(new ApiCallback(){
            @Override public void onSuccess(JsonObject data,String msg){
                // A response without "list" counts as zero tasks, which shows the "暂无任务" empty
                // text rather than an error.
                JsonArray items=data.has("list")?data.getAsJsonArray("list"):new JsonArray();
                list.removeAllViews(); state.setVisibility(items.size()==0?View.VISIBLE:View.GONE);
                state.setText(items.size()==0?"暂无任务":"");
                for(JsonElement e:items)addTask(e.getAsJsonObject());
            }
            @Override public void onError(String m){state.setText(m);}
        });
    }
    private void addTask(JsonObject t){
        TextView card=new TextView(this); card.setBackgroundColor(getColor(android.R.color.white));
        card.setPadding(dp(18),dp(18),dp(18),dp(18)); card.setTextSize(16);
        // The second line prefers summary, then description, then blank, and the counts show as
        // filled/total. For example, a task with reward 5, no reward_type, filled_slots 2 and
        // total_slots 10 reads "奖励 5 USDT · 2/10".
        card.setText(value(t,"title","任务")+"\n"+value(t,"summary",value(t,"description",""))+"\n奖励 "+value(t,"reward","0")+" "+value(t,"reward_type","USDT")+" · "+value(t,"filled_slots","0")+"/"+value(t,"total_slots","0")+"\n截止 "+value(t,"deadline","-"));
        // If the task has no id, an empty id is captured for the click, and the detail and accept
        // requests are sent with it.
        String id=value(t,"id","");
        card.setOnClickListener(v->detail(id,t));
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);p.setMargins(0,0,0,dp(10));card.setLayoutParams(p);
        list.addView(card);
    }
    private void detail(String id,JsonObject fallback){
        ApiClient.get("task_detail",ApiClient.params("id",id)).enqueue(new ApiCallback(){
            @Override public void onSuccess(JsonObject d,String m){
                // An empty detail object falls back to the list row's data. The "view_task"
                // request is sent only after the dialog is shown, and its result is ignored.
                JsonObject t=d.size()==0?fallback:d;
                showDetail(t); ApiClient.get("view_task",ApiClient.params("id",id)).enqueue(silent());
            }
            // On a failed detail request the row data is still shown, but no view is recorded.
            @Override public void onError(String m){showDetail(fallback);}
        });
    }
    private void showDetail(JsonObject t){
        String id=value(t,"id","");
        // The dialog prefers description over summary, which is the reverse of the order used on
        // the card.
        String msg=value(t,"title","任务详情")+"\n\n"+value(t,"description",value(t,"summary",""))+"\n\n完成要求：\n"+value(t,"rules","-")+"\n\n联系方式："+value(t,"contact","-")+"\n任务链接："+value(t,"task_link","-");
        new AlertDialog.Builder(this).setTitle("任务详情").setMessage(msg).setNegativeButton("关闭",null).setPositiveButton("领取任务",(d,w)->accept(id)).show();
    }
    private void accept(String id){
        ApiClient.post("accept_task",ApiClient.params("task_id",id)).enqueue(new ApiCallback(){
            // Success shows as a toast, since the reload takes over the state view. The error
            // forces it visible because the last load may have hidden it when tasks were present.
            @Override public void onSuccess(JsonObject d,String m){Toast.makeText(TasksActivity.this,m.isEmpty()?"任务领取成功":m,Toast.LENGTH_SHORT).show();load();}
            @Override public void onError(String m){state.setVisibility(View.VISIBLE);state.setText(m);}
        });
    }
    /**
     * silent() swallows both success and error, for requests whose outcome the screen does not
     * show.
     */
    private void records(String mode){Intent i=new Intent(this,TaskRecordsActivity.class);i.putExtra("mode",mode);startActivity(i);}    private ApiCallback silent(){return new ApiCallback(){@Override public void onSuccess(JsonObject d,String m){}@Override public void onError(String m){}};}
    /**
     * value() uses the default whenever ApiCallback.text gives an empty string, so an empty server
     * value is treated the same as a missing one.
     */
    private String value(JsonObject o,String k,String d){String v=ApiCallback.text(o,k);return v.isEmpty()?d:v;}
}
