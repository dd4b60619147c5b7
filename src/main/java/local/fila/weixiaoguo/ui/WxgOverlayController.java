/*
 * Shows a floating status bubble over other apps from the bridge service, and expands it into a
 * control panel. All window work runs through the main-thread handler. refresh() builds the window
 * when needed, fills its labels from the service's telemetry and stored config, and re-docks it
 * when the screen size changes. Switching between bubble and panel always removes the window and
 * rebuilds it through create(). Dragging moves the window, then dock() snaps it to an edge and
 * saves the side and height. Panel dialogs are tracked one at a time, and window failures are kept
 * in problem for callers.
 */
package local.fila.weixiaoguo.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import local.fila.weixiaoguo.config.WxgConfigStore;
import local.fila.weixiaoguo.container.ContainerManager;
import local.fila.weixiaoguo.network.ControlBridgeService;

import org.json.JSONObject;

/**
 * Every public entry point posts its work to the main looper, so the window fields below are
 * touched only on the main thread.
 */
public final class WxgOverlayController {
    private static final String TAG = "WxgOverlay";
    private static final String PREF = "wxg_overlay_prefs";
    /**
     * Supplies the context, the config writes, the local actions and the activity launches. Its
     * static online, latestTelemetry and statusText fields are read on every status update.
     */
    private final ControlBridgeService service;
    private final WindowManager wm;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Root of the current overlay window, or null when none is shown. remove() clears it first, so
     * the attach listeners can tell a stale view from the live one.
     */
    private LinearLayout view;
    private WindowManager.LayoutParams params;
    /**
     * Chooses the layout that create() builds. Flipping it only takes effect after remove() and
     * refresh() rebuild the window.
     */
    private boolean expanded;
    /**
     * Which screen edge the window snaps to. The constructor loads it from preferences, and it
     * changes only when dock(true) runs after a drag.
     */
    private boolean right;
    /**
     * Set once by close() and never cleared, so every later refresh does nothing.
     */
    private boolean closed;
    /**
     * The one dialog opened from the panel, or null. While it is open, outside touches do not
     * collapse the panel.
     */
    private AlertDialog dialog;
    /**
     * Handles to labels that exist only in one mode: the text fields in the panel, the dot in the
     * bubble. Each is null otherwise, and updateStatus() checks each before use.
     */
    private TextView stateValue,containerValue,chargeValue,versionValue;private View dot;
    /**
     * Drag state: the raw touch point and window position at ACTION_DOWN, and whether the finger
     * has passed the move threshold.
     */
    private float downX,downY;private int originX,originY;private boolean moved;
    /**
     * Screen size seen at the last build or refresh. A change, such as a rotation, triggers a
     * re-dock without saving.
     */
    private int lastWidth,lastHeight;
    /**
     * attached and problem are volatile so other threads can poll them through the getters. The
     * constructor restores the saved dock side, with the right edge as the default.
     */
    private volatile boolean attached=false; private volatile String problem=""; public WxgOverlayController(ControlBridgeService s){service=s;wm=(WindowManager)s.getSystemService(Context.WINDOW_SERVICE);right=s.getSharedPreferences(PREF,Context.MODE_PRIVATE).getBoolean("overlayDockRight",true);}
    public boolean isAttached(){return attached;}public String problem(){return problem;}
    /**
     * The whole body is posted to the main thread. If the overlay is turned off in config, or
     * overlay permission is missing, the window and any dialog are removed and problem is cleared,
     * since that is not a failure. Otherwise the window is built if absent and its labels are
     * refreshed. Any exception, including a SecurityException from addView, goes to
     * windowFailed().
     */
    public void refresh(){main.post(()->{try{if(closed)return; if(!WxgConfigStore.isOverlayEnabled(service)||!Settings.canDrawOverlays(service)){remove();dismiss();problem="";return;} if(view==null)create(); updateStatus(); Point s=screen(); if(s.x!=lastWidth||s.y!=lastHeight){lastWidth=s.x;lastHeight=s.y;dock(false);} }catch(Exception e){windowFailed(e);}});}
    /**
     * Removes the window and rebuilds it, so sizes that depend on the screen, such as the panel
     * width and scroll height, are worked out again.
     */
    public void configurationChanged(){main.post(()->{remove(); refresh();});}
    public void close(){closed=true; main.post(()->{dismiss();remove();});}
    /**
     * Logs only when the message changes, so repeated refreshes that fail the same way do not
     * flood the log. The window is then removed so the next refresh tries again from scratch.
     */
    private void windowFailed(Exception e){String result=e instanceof SecurityException?"系统拒绝显示悬浮窗":"悬浮窗创建失败（"+e.getClass().getSimpleName()+"）"; if(!result.equals(problem))Log.w(TAG,result,e); problem=result; remove();}
    /**
     * Converts dp to pixels at the current density, rounded. For example, 48 dp at density 3.0
     * gives 144 px.
     */
    private int dp(int v){return Math.round(v*service.getResources().getDisplayMetrics().density);}
    private Point screen(){Point p=new Point();Display d=wm.getDefaultDisplay();d.getSize(p);return p;}
    private GradientDrawable bg(int c,int r){GradientDrawable d=new GradientDrawable();d.setColor(c);d.setCornerRadius(dp(r));return d;}
    private TextView t(String s,int sp,int c){TextView x=new TextView(service);x.setText(s);x.setTextSize(sp);x.setTextColor(c);x.setGravity(Gravity.CENTER_VERTICAL);return x;}
    /**
     * The panel width is capped by the screen minus 12 dp. At density 3 on a 1080 px screen,
     * min(780, 1044) gives 780 px; the bubble is always 48 dp square. The window never takes
     * focus, and it asks for outside touches so the panel can collapse on them. The first position
     * uses the saved side and height, with 160 dp as the default height, kept within an 8 dp
     * margin.
     */
    private void create(){Point s=screen();lastWidth=s.x;lastHeight=s.y; int w=expanded?Math.min(dp(260),s.x-dp(12)):dp(48); view=new LinearLayout(service); view.setOrientation(LinearLayout.VERTICAL); view.setBackground(bg(0xffffffff,expanded?12:16)); view.setElevation(dp(6)); params=new WindowManager.LayoutParams(w,WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,PixelFormat.TRANSLUCENT); params.setTitle("微小果状态悬浮球"); params.gravity=Gravity.TOP|Gravity.LEFT; params.x=OverlayDock.x(right,w,s.x); params.y=OverlayDock.y(service.getSharedPreferences(PREF,Context.MODE_PRIVATE).getInt("overlayY",dp(160)),dp(48),s.y,dp(8));
  // ACTION_OUTSIDE arrives because of FLAG_WATCH_OUTSIDE_TOUCH. It collapses the panel only while
  // no dialog is open, so tapping a dialog does not close the panel behind it.
  view.setOnTouchListener((v,e)->{if(e.getAction()==MotionEvent.ACTION_OUTSIDE&&expanded&&dialog==null){collapse();return true;}return false;});
  stateValue=containerValue=chargeValue=versionValue=null;dot=null;
  // In the panel, only the title drags the window, so rows stay clickable. The scroll area is kept
  // between 180 and 380 dp; on a 1920 px screen at density 3, min(1140, max(540, 1500)) gives 1140
  // px.
  if(expanded){LinearLayout head=new LinearLayout(service);head.setGravity(Gravity.CENTER_VERTICAL);head.setPadding(dp(14),0,dp(10),0);head.setBackground(bg(0xffedf3ff,12));TextView title=t("微小果",15,0xff315fbc);title.setContentDescription("微小果菜单，拖动可移动");head.addView(title,new LinearLayout.LayoutParams(0,dp(44),1));title.setOnTouchListener(this::drag);TextView close=t("收起  ›",12,0xff6a81a8);close.setPadding(dp(8),dp(10),dp(2),dp(10));close.setOnClickListener(x->collapse());head.addView(close);view.addView(head);ScrollView sc=new ScrollView(service);LinearLayout body=new LinearLayout(service);body.setOrientation(LinearLayout.VERTICAL);sc.addView(body);view.addView(sc,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Math.min(dp(380),Math.max(dp(180),s.y-dp(140)))));JSONObject c=WxgConfigStore.loadConfig(service);
   // Rows that must change later keep the TextView that row() returns. The attach listener ignores
   // views that are no longer current, and a detach removes the window only if it is still current
   // and still detached one main-loop turn later. A post after addView docks the window once its
   // real height is known.
   stateValue=row(body,"中控状态","", this::showControlStatus);toggle(body,"进程与前台守护","guard",c.optBoolean("keepAliveEnabled",true));chargeValue=row(body,"电池与充电监控",chargeSummary(c),this::showChargeSettings);containerValue=row(body,"容器企微状态","检查中  ›",this::showContainerDetails);row(body,"重启企业微信","›",()->confirm("重启企业微信","将停止并重新打开容器内企业微信，保留登录与配置。",()->service.localAction("restart")));row(body,"恢复企微配置","›",()->{collapse();Intent i=new Intent(service,ConfigRestoreActivity.class);i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);service.startActivity(i);});row(body,"清理企业微信缓存","›",()->confirm("清理企业微信缓存","仅清理容器内企业微信可重建缓存，不删除聊天记录与登录配置。",()->service.localAction("cleanCache")));row(body,"软件更新","updates.example  ›",()->{collapse();Intent i=new Intent(service,SettingsActivity.class);i.putExtra("auto_check_update",true);i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);service.startActivity(i);});row(body,"更多设置","›",this::showAdvancedSettings);versionValue=t(versionText(),10,0xff7888a1);versionValue.setPadding(dp(12),dp(9),dp(12),dp(9));versionValue.setBackground(bg(0xfff0f3f8,8));view.addView(versionValue);} else{FrameLayout b=new FrameLayout(service);ImageView i=new ImageView(service);i.setImageDrawable(service.getApplicationInfo().loadIcon(service.getPackageManager()));i.setPadding(dp(5),dp(5),dp(5),dp(5));b.addView(i,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));dot=new View(service);dot.setBackground(bg(statusDotColor(),6));FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(dp(10),dp(10),Gravity.BOTTOM|Gravity.RIGHT);lp.setMargins(0,0,dp(3),dp(3));b.addView(dot,lp);view.addView(b,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(48)));b.setContentDescription("微小果悬浮球，点击展开，拖动贴边");b.setOnTouchListener(this::drag);} View added=view; added.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){@Override public void onViewAttachedToWindow(View started){if(view!=started)return;attached=true;problem="";}@Override public void onViewDetachedFromWindow(View stopped){if(view!=stopped)return;attached=false;main.post(()->{if(view==stopped&&!stopped.isAttachedToWindow())remove();});}}); wm.addView(added,params); added.post(()->{if(view==added)dock(false);}); }
    /**
     * The dot is grey when the service is offline. It is green only when loginVerified is true and
     * loggedIn is the Boolean true, and amber otherwise. The charge summary shows "--" when no
     * level is known; a level of 72 while plugged in, with alerts at 85, reads "72% · 充电 · 提醒85%
     * ›".
     */
    private int statusDotColor(){if(!ControlBridgeService.online)return 0xffa9b2c3;JSONObject z=ControlBridgeService.latestTelemetry;return z!=null&&z.optBoolean("loginVerified",false)&&Boolean.TRUE.equals(z.opt("loggedIn"))?0xff26ab7d:0xfff59e0b;}private String chargeSummary(JSONObject c){JSONObject z=ControlBridgeService.latestTelemetry;int level=z==null?-1:z.optInt("batteryLevel",-1);boolean plugged=z!=null&&z.optBoolean("plugged",false);String s=(level>=0?level+"%":"--")+(plugged?" · 充电":"");return c.optBoolean("batteryAlertEnabled",false)?s+" · 提醒"+c.optInt("chargeHigh",85)+"%  ›":s+" · 免Root  ›";}
    /**
     * The container label has three states. A positive process id with a login reads as logged in.
     * A positive id alone reads as waiting for login. A missing id or zero reads as not started.
     */
    private void updateStatus(){JSONObject z=ControlBridgeService.latestTelemetry;JSONObject c=WxgConfigStore.loadConfig(service); if(dot!=null){dot.setBackground(bg(statusDotColor(),6));} if(stateValue!=null){stateValue.setText(ControlBridgeService.online?"已连接  ›":"未连接  ›");stateValue.setTextColor(ControlBridgeService.online?0xff168269:0xffa15d4b);}if(chargeValue!=null)chargeValue.setText(chargeSummary(c));if(containerValue!=null){int pid=z==null?0:z.optInt("wecomPid",0);boolean logged=z!=null&&Boolean.TRUE.equals(z.opt("loggedIn"));if(pid>0&&logged){containerValue.setText("已登录 · 运行中  ›");containerValue.setTextColor(0xff168269);}else if(pid>0){containerValue.setText("已启动 · 待登录  ›");containerValue.setTextColor(0xffd97706);}else{containerValue.setText("未启动  ›");containerValue.setTextColor(0xffba654b);}}if(versionValue!=null)versionValue.setText(versionText());}
    /**
     * The host version falls back to "?" when the lookup throws or the version name is null.
     */
    private String versionText(){String host="?";try{PackageInfo i=service.getPackageManager().getPackageInfo(service.getPackageName(),0);host=i.versionName==null?"?":i.versionName;}catch(Exception ignored){}ContainerManager.AppSummary c=ContainerManager.getVirtualWeWorkInfo(service);return "微小果 "+host+"  ·  容器企微 "+(c.installed?c.versionName+" ("+c.versionCode+")":"未安装");}
    /**
     * Movement counts as a drag only once the summed x and y distance exceeds 7 dp, so small
     * jitter still counts as a tap. While dragging, x is clamped to keep the window on screen.
     * Releasing after a drag snaps to an edge; releasing a tap toggles between bubble and panel by
     * rebuilding the window. Cancel also snaps, so the window is never left floating mid-screen.
     */
    private boolean drag(View v,MotionEvent e){switch(e.getActionMasked()){case MotionEvent.ACTION_DOWN:downX=e.getRawX();downY=e.getRawY();originX=params.x;originY=params.y;moved=false;return true;case MotionEvent.ACTION_MOVE:float ax=e.getRawX()-downX,ay=e.getRawY()-downY;if(Math.abs(ax)+Math.abs(ay)>dp(7))moved=true;if(moved&&view!=null){Point s=screen();params.x=OverlayDock.clamp(originX+(int)ax,0,s.x-view.getWidth());params.y=OverlayDock.y(originY+(int)ay,view.getHeight(),s.y,dp(8));try{wm.updateViewLayout(view,params);}catch(RuntimeException windowError){windowFailed(windowError);}}return true;case MotionEvent.ACTION_UP:if(moved)dock(true);else {v.performClick();expanded=!expanded;remove();refresh();}return true;case MotionEvent.ACTION_CANCEL:dock(true);return true;}return false;}
    /**
     * When persist is true, the side is taken from where the window was dropped through
     * OverlayDock.right; otherwise the stored side is kept. The height used for clamping is at
     * least 48 dp, since getHeight() may still be zero before layout. Preferences are written only
     * after the layout update succeeds, and only when persist is true, so a re-dock after a size
     * change keeps the saved height.
     */
    private void dock(boolean persist){if(view==null||params==null)return;Point s=screen();if(persist)right=OverlayDock.right(params.x,params.width,s.x);params.x=OverlayDock.x(right,params.width,s.x);params.y=OverlayDock.y(params.y,Math.max(dp(48),view.getHeight()),s.y,dp(8));try{wm.updateViewLayout(view,params);}catch(RuntimeException e){windowFailed(e);return;}if(persist)service.getSharedPreferences(PREF,Context.MODE_PRIVATE).edit().putBoolean("overlayDockRight",right).putInt("overlayY",params.y).apply();}
    /**
     * row() returns the right-hand TextView so callers can change it later. The click listener is
     * on the whole row, and a 1 dp divider follows each row.
     */
    private void collapse(){expanded=false;remove();refresh();}private void div(LinearLayout l){View v=new View(service);v.setBackgroundColor(0xffedf0f5);l.addView(v,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(1)));}private TextView row(LinearLayout l,String s,String right,Runnable click){LinearLayout r=new LinearLayout(service);r.setGravity(Gravity.CENTER_VERTICAL);r.setPadding(dp(14),0,dp(14),0);TextView a=t(s,14,0xff23334d);r.addView(a,new LinearLayout.LayoutParams(0,dp(46),1));TextView b=t(right,12,0xff8693a8);r.addView(b);r.setOnClickListener(v->click.run());l.addView(r);div(l);return b;}
    /**
     * The switch is disabled while its single key is sent to the service, and it is re-enabled
     * only when that call throws, with the error shown as a toast.
     */
    private void toggle(LinearLayout l,String s,String key,boolean checked){Switch sw=new Switch(service);sw.setText(s);sw.setTextSize(14);sw.setTextColor(0xff23334d);sw.setPadding(dp(14),0,dp(14),0);sw.setChecked(checked);l.addView(sw,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(46)));div(l);sw.setOnCheckedChangeListener((b,v)->{try{sw.setEnabled(false);service.localConfigure(new JSONObject().put(key,v));}catch(Exception e){sw.setEnabled(true);toast(e.getMessage());}});}
    /**
     * Reads the field into a local first, so the dismiss listener clearing dialog cannot race the
     * null check.
     */
    private void dismiss(){AlertDialog d=dialog;if(d!=null){try{d.dismiss();}catch(Throwable ignored){}dialog=null;}}
    /**
     * Keeps at most one tracked dialog, closing any previous one. The window type is set to the
     * overlay type so the dialog can appear from the service context. The dismiss listener clears
     * the field only if this dialog is still the current one.
     */
    private void show(AlertDialog d){dismiss();dialog=d;if(d.getWindow()!=null)d.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);d.setOnDismissListener(x->{if(dialog==d)dialog=null;});d.show();}private void toast(String s){Toast.makeText(service,s==null?"":s,Toast.LENGTH_LONG).show();}
    private void confirm(String title,String msg,Runnable r){show(new AlertDialog.Builder(service).setTitle(title).setMessage(msg).setNegativeButton("取消",null).setPositiveButton("确定",(d,w)->r.run()).create());}
    /**
     * Every telemetry field has a placeholder for when no telemetry has arrived. The account line
     * shows the name with the id in brackets when both exist, the id alone when the name is blank,
     * and "未登录" when the id is blank.
     */
    private void showControlStatus(){JSONObject z=ControlBridgeService.latestTelemetry;String e=z==null?"待检测":z.optString("execution","待检测");String g=z==null?"":z.optString("guardState",""),m=z==null?"":z.optString("chargeState",""),id=z==null?"":z.optString("loginAccountId",""),nm=z==null?"":z.optString("loginAccountName","");String acct=id.isEmpty()?"企微账号：未登录":"企微账号："+(!nm.isEmpty()?nm+" ("+id+")":id);show(new AlertDialog.Builder(service).setTitle("中控状态").setMessage(ControlBridgeService.statusText+"\n执行状态："+e+"\n"+acct+"\n前台守护："+g+"\n充电保护："+m+"\n\n断线后自动重连，容器与宿主完全隔离。").setNegativeButton("关闭",null).setPositiveButton("立即刷新",(d,w)->service.localAction("refresh")).create());}
    private void showContainerDetails(){JSONObject z=ControlBridgeService.latestTelemetry;int pid=z==null?0:z.optInt("wecomPid",0);boolean pine=z!=null&&z.optBoolean("pineReady",false),logged=z!=null&&Boolean.TRUE.equals(z.opt("loggedIn"));String id=z==null?"":z.optString("loginAccountId","");show(new AlertDialog.Builder(service).setTitle("容器企微详情").setMessage("容器引擎：BlackBox 64位 + Pine ART Hook\n企微进程："+(pid>0?("运行中 (PID "+pid+")"):"未运行")+"\nPine Hook："+(pine?"已就绪":"待启动")+"\n企微登录："+(logged?("已登录 ("+id+")"):"未登录或待核对")+"\n"+versionText()).setNegativeButton("关闭",null).setNeutralButton("独立诊断",(d,w)->{collapse();service.startActivity(new Intent(service,DiagnosticsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));}).setPositiveButton("打开企微",(d,w)->{collapse();service.localAction("launchWecom");}).create());}
    /**
     * The save button's listener is replaced after show(), because getButton() only returns a
     * button once the dialog is shown. This way invalid input leaves the dialog open. Limits
     * outside 20 to 95 and non-numbers are reported through a toast. The temperature part appears
     * only when a positive reading exists.
     */
    private void showChargeSettings(){try{JSONObject c=WxgConfigStore.loadConfig(service);JSONObject z=ControlBridgeService.latestTelemetry;int level=z==null?-1:z.optInt("batteryLevel",-1);boolean plugged=z!=null&&z.optBoolean("plugged",false);double temp=z==null?-1:z.optDouble("temperature",-1);LinearLayout v=new LinearLayout(service);v.setOrientation(LinearLayout.VERTICAL);v.setPadding(dp(22),dp(10),dp(22),0);v.addView(t("当前状态："+(level>=0?level+"%":"未知")+" · "+(plugged?"接电源充电中":"未接电源")+(temp>0?String.format(Locale.ROOT," · %.1f℃",temp):""),14,0xff1f2937));v.addView(t("纯免 Root 模式无法写入系统内核节点物理断充（Android 权限限制）。如需物理限充，请点击下方按钮打开手机「系统电池保护」，或配合智能插座使用。",12,0xff74829a));Switch alert=new Switch(service);alert.setText("开启满电通知提醒（仅提醒，不物理断充）");alert.setChecked(c.optBoolean("batteryAlertEnabled",false));v.addView(alert);EditText high=new EditText(service);high.setInputType(InputType.TYPE_CLASS_NUMBER);high.setSingleLine(true);high.setText(String.valueOf(c.optInt("chargeHigh",85)));v.addView(t("提醒电量上限（%）",13,0xff23334d));v.addView(high);AlertDialog d=new AlertDialog.Builder(service).setTitle("电池与充电监控（纯免 Root）").setView(v).setNegativeButton("关闭",null).setNeutralButton("系统电池设置",(a,b)->{collapse();openSystemBatterySettings();}).setPositiveButton("保存提醒",null).create();show(d);d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(b->{try{int limit=Integer.parseInt(high.getText().toString().trim());if(limit<20||limit>95)throw new IllegalArgumentException("提醒上限请输入 20%—95%");service.localConfigure(new JSONObject().put("batteryAlertEnabled",alert.isChecked()).put("chargeHigh",limit));d.dismiss();}catch(Exception e){toast(e.getMessage()==null?"请输入整数电量":e.getMessage());}});}catch(Exception e){toast(e.getMessage());}}
    /**
     * Tries the power usage summary, then battery saver settings, then general settings. It stops
     * at the first activity that starts, and any throwable moves on to the next action.
     */
    private void openSystemBatterySettings(){for(String action:new String[]{Intent.ACTION_POWER_USAGE_SUMMARY,Settings.ACTION_BATTERY_SAVER_SETTINGS,Settings.ACTION_SETTINGS}){try{Intent i=new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);service.startActivity(i);return;}catch(Throwable ignored){}}}
    /**
     * The three switches are sent together only when the save button is pressed. The rows launch
     * activities or turn off the overlay flag straight away, closing this dialog first.
     */
    private void showAdvancedSettings(){try{JSONObject c=WxgConfigStore.loadConfig(service);LinearLayout v=new LinearLayout(service);v.setOrientation(LinearLayout.VERTICAL);v.setPadding(dp(20),dp(8),dp(20),0);Switch pad=new Switch(service);pad.setText("使用平板登录（需重启企微）");pad.setChecked(c.optBoolean("padModeEnabled",false));Switch retry=new Switch(service);retry.setText("读取失败自动重试");retry.setChecked(c.optBoolean("readRetry",true));Switch restart=new Switch(service);restart.setText("连续读取异常后自动重启企微");restart.setChecked(c.optBoolean("restartOnReadFailure",false));for(Switch s:new Switch[]{pad,retry,restart})v.addView(s,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(46)));v.addView(t("免 Root 容器会自动保持 @wxg_wework_rpc_u0 桥接与 8765 双向心跳同步；内核强息屏需系统权限，建议配合系统自动息屏设置。",12,0xff74829a));row(v,"打开微小果主页","›",()->{dismiss();collapse();service.startActivity(new Intent(service,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));});row(v,"打开微小宝控制台","›",()->{dismiss();collapse();service.startActivity(new Intent(service,ModulePanelActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));});row(v,"隐藏悬浮窗","›",()->{try{dismiss();service.localConfigure(new JSONObject().put("overlayEnabled",false));}catch(Exception e){toast(e.getMessage());}});show(new AlertDialog.Builder(service).setTitle("运行设置").setView(v).setNegativeButton("关闭",null).setPositiveButton("保存",(d,w)->{try{service.localConfigure(new JSONObject().put("padMode",pad.isChecked()).put("readRetry",retry.isChecked()).put("restartOnReadFailure",restart.isChecked()));}catch(Exception e){toast(e.getMessage());}}).create());}catch(Exception e){toast(e.getMessage());}}
    /**
     * view is cleared before the window is removed, so the detach listener sees a stale view and
     * does not post a second removal. The label handles are cleared so updateStatus() cannot write
     * to views that are gone. IllegalArgumentException, raised for a view the window manager does
     * not hold, is ignored.
     */
    private void remove(){LinearLayout v=view;view=null;attached=false;stateValue=containerValue=chargeValue=versionValue=null;dot=null;if(v!=null){try{wm.removeViewImmediate(v);}catch(IllegalArgumentException ignored){}}}}
