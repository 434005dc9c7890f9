/*
 * Builds, in code, a screen where a logged-in user binds an Alipay payout account made of a real
 * name, an account and an optional receipt QR image. On open it asks community_realname whether
 * the name is locked and community_accounts for an existing alipay row to prefill. Picking an
 * image copies it into the cache and previews it with Glide. Saving sends the fields as a plain
 * post, or through ApiClient.upload with the file under qr_image when a new image was picked.
 * qrFile, qrUri and qrUrl are shared between these paths to track which image is current, and
 * updateQrPreview must run after any of them changes.
 */
package top.fiss.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.Map;

/** 支付宝收款账户设置页。 */
public class PaymentActivity extends BaseActivity {
    /**
     * Views kept as fields so the network callbacks and helpers can update them later; all stay
     * null until buildUi runs, which is why onCreate builds the UI before loadAccounts starts any
     * request.
     */
    private EditText holderInput, accountInput; private ImageView qrImage; private TextView qrHint, qrAction, lockBar, statusView;
    /**
     * qrFile is the cached copy of a newly picked image waiting to be uploaded, and qrUri is its
     * file Uri; both are non-null only between a pick and a successful save. qrUrl is the image
     * already stored on the server. Picking a new image clears qrUrl so the local file wins, and
     * qrMime falls back to image/jpeg.
     */
    private File qrFile; private Uri qrUri; private String qrMime = "image/jpeg", qrUrl = ""; private boolean realNameLocked;
    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the activity is started; GetContent hands back null when the user cancels,
     * which setQrImage ignores.
     */
    private final ActivityResultLauncher<String> qrPicker = registerForActivityResult(new ActivityResultContracts.GetContent(), this::setQrImage);
    /**
     * A logged-out session closes the screen at once, with no views built and no requests sent.
     */
    @Override protected void onCreate(Bundle b) { super.onCreate(b); if (!FissApplication.get().session().isLoggedIn()) { finish(); return; } buildUi(); loadAccounts(); }
    /**
     * The root column holds the header, a scroll area and the status line; setContentView is
     * called only at the end of building, once every field view exists.
     */
    private void buildUi() { LinearLayout root = linearV(); root.setPadding(dp(14),dp(18),dp(14),dp(24)); root.setBackgroundColor(getColor(R.color.fiss_bg));
        // The empty 44dp view on the right matches the back arrow's width, so the title, which
        // takes the remaining weight, sits centred on screen.
        LinearLayout top = linearH(); top.setGravity(Gravity.CENTER_VERTICAL); TextView back = txt("‹",34,getColor(R.color.fiss_blue)); back.setGravity(Gravity.CENTER); back.setOnClickListener(v->finish()); top.addView(back,lp(dp(44),dp(54))); TextView title = txt("收款账户",17,getColor(R.color.fiss_text)); title.setGravity(Gravity.CENTER); title.setTypeface(null,Typeface.BOLD); top.addView(title,lp(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); top.addView(new View(this),lp(dp(44),1)); root.addView(top,lp(ViewGroup.LayoutParams.MATCH_PARENT,dp(64)));
        // Height 0 with weight 1 lets the scroll area fill the space between the header and the
        // status line, which keeps the status text pinned at the bottom.
        ScrollView scroll = new ScrollView(this); LinearLayout c = linearV(); scroll.addView(c); root.addView(scroll,lp(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        // The bar starts in the amber warning style; the realname reply switches it to blue and
        // shows the masked name once the name is bound.
        lockBar = txt("真实姓名绑定后不可随意修改",13,Color.rgb(138,90,0)); lockBar.setPadding(dp(14),dp(12),dp(14),dp(12)); lockBar.setBackground(roundRect(Color.rgb(255,247,230),12,1,Color.rgb(255,224,168))); c.addView(lockBar,marginLp(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,0,0,dp(12)));
        // The channel card is display only and has no click listener; Alipay is the sole channel
        // this screen saves.
        LinearLayout channel = card(); LinearLayout ch = linearH(); ch.setGravity(Gravity.CENTER_VERTICAL); TextView ic = txt("支",22,Color.WHITE); ic.setGravity(Gravity.CENTER); ic.setTypeface(null,Typeface.BOLD); ic.setBackground(roundRect(Color.rgb(22,119,255),12,0,0)); ch.addView(ic,lp(dp(48),dp(48))); LinearLayout tw = linearV(); tw.setPadding(dp(14),0,0,0); TextView t1 = txt("支付宝",17,getColor(R.color.fiss_text)); t1.setTypeface(null,Typeface.BOLD); tw.addView(t1); tw.addView(txt("用于 FC币兑换现金时收款",12,getColor(R.color.fiss_muted))); ch.addView(tw,lp(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); ch.addView(txt("›",26,Color.rgb(203,213,225))); channel.addView(ch); c.addView(channel,marginLp(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,0,0,dp(12)));
        // Fields are not checked while typing; saveAccount does all validation when the save
        // button is tapped.
        LinearLayout form = card(); form.addView(label("真实姓名")); holderInput=input("请输入真实姓名"); form.addView(holderInput,marginLp(ViewGroup.LayoutParams.MATCH_PARENT,dp(48),0,dp(6),0,dp(12))); form.addView(label("支付宝账号")); accountInput=input("请输入支付宝账号"); form.addView(accountInput,marginLp(ViewGroup.LayoutParams.MATCH_PARENT,dp(48),0,dp(6),0,dp(16))); form.addView(label("支付宝收款码")); form.addView(qrUploadBox(),marginLp(ViewGroup.LayoutParams.MATCH_PARENT,dp(190),0,dp(6),0,dp(14))); TextView save=txt("保存",15,Color.WHITE); save.setGravity(Gravity.CENTER); save.setTypeface(null,Typeface.BOLD); save.setBackground(roundRect(getColor(R.color.fiss_blue),8,0,0)); save.setOnClickListener(v->saveAccount()); form.addView(save,lp(ViewGroup.LayoutParams.MATCH_PARENT,dp(48))); c.addView(form,marginLp(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,0,0,0,dp(12)));
        // The two requests run independently. bound counts as locked for "true" in any letter case
        // or "1". Only the first alipay row fills the form. A locked name stays editable only
        // while the field is empty; whichever reply comes second sets that from both.
        LinearLayout tips=card(); TextView tt=txt("温馨提示",14,getColor(R.color.fiss_text)); tt.setTypeface(null,Typeface.BOLD); tips.addView(tt); tips.addView(tip("请填写本人支付宝账号，真实姓名绑定后不可更改")); tips.addView(tip("提现或现金兑换审核时会使用该账户")); tips.addView(tip("资料错误可能导致兑换失败或延迟")); c.addView(tips); statusView=txt("",12,getColor(R.color.fiss_blue)); statusView.setGravity(Gravity.CENTER); statusView.setPadding(0,dp(10),0,0); root.addView(statusView,lp(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); setContentView(root);}private void loadAccounts(){statusView.setText(R.string.status_loading_payout); ApiClient.get("community_realname",null).enqueue(new ApiCallback(){@Override public void onSuccess(JsonObject root,String msg){realNameLocked="true".equalsIgnoreCase(value(root,"bound","")) || "1".equals(value(root,"bound","")); String mask=value(root,"nameMask",""); if(realNameLocked){lockBar.setText("真实姓名已锁定"+(mask.isEmpty()?"":"（"+mask+"）"));lockBar.setTextColor(getColor(R.color.fiss_blue));lockBar.setBackground(roundRect(Color.rgb(238,244,255),12,1,Color.rgb(205,223,251)));} holderInput.setEnabled(!realNameLocked||holderInput.getText().toString().trim().isEmpty());}@Override public void onError(String m){}}); ApiClient.get("community_accounts",null).enqueue(new ApiCallback(){@Override public void onSuccess(JsonObject root,String msg){ boolean found=false; JsonArray rows=root.has("list")&&root.get("list").isJsonArray()?root.getAsJsonArray("list"):new JsonArray(); for(JsonElement e:rows){ if(!e.isJsonObject())continue; JsonObject o=e.getAsJsonObject(); if("alipay".equals(value(o,"channel",""))){ found=true; holderInput.setText(value(o,"holder_name","")); accountInput.setText(value(o,"account","")); qrUrl=value(o,"qr_url",""); updateQrPreview(); break; } } holderInput.setEnabled(!realNameLocked||holderInput.getText().toString().trim().isEmpty()); statusView.setText(found?"":"还没有绑定支付宝账户"); } @Override public void onError(String m){statusView.setText(m);} });}
    /**
     * Checks run in this order: empty name, then a name of 2 to 20 characters from U+4E00 to
     * U+9FFF (e.g. "张三" passes, "张" or "Zhang" fails), then at least one of account, new image or
     * stored image. The account may be blank if a QR exists. A locked, disabled name field is
     * still read and sent. Only a new pick triggers the upload path, and that file is handed to
     * saveCallback to delete afterwards.
     */
    private void saveAccount(){String name=holderInput.getText().toString().trim(); String account=accountInput.getText().toString().trim(); if(name.isEmpty()){statusView.setText(R.string.error_real_name);return;} if(!name.matches("^[\\u4e00-\\u9fff]{2,20}$")){statusView.setText(R.string.error_real_name_rule);return;} if(account.isEmpty()&&qrFile==null&&qrUrl.isEmpty()){statusView.setText(R.string.error_alipay_account);return;} statusView.setText(R.string.status_saving); Map<String,String> fields=ApiClient.params("channel","alipay","holder_name",name,"account",account); if(qrFile==null) ApiClient.post("community_accounts",fields).enqueue(saveCallback(null)); else ApiClient.upload("community_accounts","qr_image",qrFile,qrMime,fields).enqueue(saveCallback(qrFile));}
    // 已有线上收款码且未重新选择时点击预览，否则选择新图片
    private View qrUploadBox(){LinearLayout box=linearV(); box.setGravity(Gravity.CENTER); box.setPadding(dp(12),dp(12),dp(12),dp(12)); box.setBackground(roundRect(Color.rgb(248,250,252),10,1,Color.rgb(226,232,240))); box.setOnClickListener(v->{ if(!qrUrl.isEmpty()&&qrUri==null) previewQr(); else chooseQr(); }); qrImage=new ImageView(this); qrImage.setScaleType(ImageView.ScaleType.FIT_CENTER); qrImage.setVisibility(View.GONE); box.addView(qrImage,lp(ViewGroup.LayoutParams.MATCH_PARENT,0,1)); qrHint=txt("+\n上传支付宝收款码",14,getColor(R.color.fiss_muted)); qrHint.setGravity(Gravity.CENTER); box.addView(qrHint,lp(ViewGroup.LayoutParams.MATCH_PARENT,0,1)); qrAction=txt("选择图片",13,getColor(R.color.fiss_blue)); qrAction.setGravity(Gravity.CENTER); qrAction.setTypeface(null,Typeface.BOLD); qrAction.setPadding(0,dp(8),0,0); qrAction.setOnClickListener(v->chooseQr()); box.addView(qrAction,lp(ViewGroup.LayoutParams.MATCH_PARENT,dp(36))); return box;}private void chooseQr(){qrPicker.launch("image/*");}
    /**
     * A null Uri means the picker was cancelled. If the copy throws, the earlier image state is
     * left untouched and the status shows the exception message or a generic fallback. On success
     * qrUrl is emptied so the box click and the preview treat the local file as current.
     */
    private void setQrImage(Uri uri){if(uri==null)return;try{File old=qrFile;qrFile=MediaFiles.copyToCache(this,uri,"alipay_qr.jpg"); qrMime=MediaFiles.mimeType(this,uri,"image/jpeg"); qrUri=Uri.fromFile(qrFile); qrUrl=""; if(old!=null&&old.exists())old.delete(); updateQrPreview(); statusView.setText(R.string.status_qr_selected);}catch(Exception e){statusView.setText("收款码读取失败："+(e.getMessage()!=null?e.getMessage():"无法读取所选图片"));}}
    /**
     * Returns early when called before buildUi has created the box. A local file takes precedence
     * over the server URL, and the application context keeps Glide's load from being tied to this
     * activity.
     */
    private void updateQrPreview(){if(qrImage==null)return; boolean has=qrFile!=null||!qrUrl.isEmpty(); qrImage.setVisibility(has?View.VISIBLE:View.GONE); qrHint.setVisibility(has?View.GONE:View.VISIBLE); qrAction.setText(has?"重新上传":"选择图片"); if(qrFile!=null)Glide.with(getApplicationContext()).load(qrFile).into(qrImage); else if(!qrUrl.isEmpty())Glide.with(getApplicationContext()).load(qrUrl).into(qrImage);}
    /**
     * Reached from the box only when a server URL exists and no new image has been picked, so the
     * extra "url" is never empty here.
     */
    private void previewQr(){Intent i=new Intent(this,ImagePreviewActivity.class);i.putExtra("url",qrUrl);startActivity(i);}
    /**
     * On success the temp file is deleted and the local pick reset; qrUrl takes the reply's
     * qr_url, or keeps its old value if the reply has none. The name field is then disabled. On
     * error qrFile is kept, so retrying does not need a new pick. value() treats an empty server
     * string the same as a missing key.
     */
    private ApiCallback saveCallback(File temp){return new ApiCallback(){@Override public void onSuccess(JsonObject root,String msg){if(temp!=null)temp.delete();qrFile=null;qrUri=null;qrUrl=value(root,"qr_url",qrUrl);updateQrPreview();String text=msg.isEmpty()?"收款资料已保存":msg;statusView.setText(text);holderInput.setEnabled(false);new AlertDialog.Builder(PaymentActivity.this).setTitle("保存成功").setMessage(text).setPositiveButton("知道了",null).show();}@Override public void onError(String m){statusView.setText(m);new AlertDialog.Builder(PaymentActivity.this).setTitle("保存失败").setMessage(m).setPositiveButton("知道了",null).show();}};}private LinearLayout card(){LinearLayout c=linearV();c.setPadding(dp(16),dp(16),dp(16),dp(16));c.setBackground(roundRect(Color.WHITE,12,0,0));return c;}private EditText input(String hint){EditText e=new EditText(this);e.setHint(hint);e.setSingleLine(true);e.setTextSize(14);e.setPadding(dp(12),0,dp(12),0);e.setBackground(roundRect(Color.rgb(248,250,252),8,1,Color.rgb(226,232,240)));return e;}private TextView label(String s){TextView t=txt(s,13,getColor(R.color.fiss_text));t.setTypeface(null,Typeface.BOLD);return t;}private TextView tip(String s){TextView t=txt("• "+s,13,Color.rgb(102,102,102));t.setPadding(0,dp(8),0,0);return t;}private LinearLayout.LayoutParams marginLp(int w,int h,int l,int t,int r,int b){LinearLayout.LayoutParams p=lp(w,h);p.setMargins(l,t,r,b);return p;}private String value(JsonObject o,String key,String fallback){String v=ApiCallback.text(o,key);return v.isEmpty()?fallback:v;}}
