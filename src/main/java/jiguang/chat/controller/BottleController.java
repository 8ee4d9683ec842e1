/*
 * Runs a bottle-message screen. It places up to three bottle views at preset positions on the
 * BottleView, sends and fishes bottles through HTTP posts, and copies the server's remaining send
 * and fish counts into SharePreferenceManager and two counter labels. Before either action,
 * checkUserLocation needs location permission and queues a one-time position upload with
 * RequestUtil.runInOrder. Shown bottles live in bottleViewMap, keyed by bottle id, and in a cached
 * JSON set, so initLoadBottle can rebuild them when the controller is built again; sending a
 * bottle back or replying removes it from both. When the server reports a daily limit, a dialog
 * offers a rewarded ad, and its reward resets both counts.
 */
package jiguang.chat.controller;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.UserInfo;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jiguang.chat.R;
import jiguang.chat.activity.ChatActivity;
import jiguang.chat.controller.vo.FishingResVo;
import jiguang.chat.controller.vo.LocationVo;
import jiguang.chat.entity.Event;
import jiguang.chat.entity.EventType;
import jiguang.chat.utils.DialogCreator;
import jiguang.chat.utils.SharePreferenceManager;
import jiguang.chat.utils.ToastUtil;
import jiguang.chat.utils.request.IRequestCallback;
import jiguang.chat.utils.request.MsgRes;
import jiguang.chat.utils.request.RequestUtil;
import jiguang.chat.view.BottleView;

import org.greenrobot.eventbus.EventBus;

/**
 * Registered as click, item-click, refresh and load-more listener, but only onClick has a body;
 * the other three callbacks do nothing.
 */
public class BottleController implements AdapterView.OnItemClickListener,
        View.OnClickListener, OnRefreshListener, OnLoadMoreListener {
    /**
     * Container that receives the bottle views. It keeps the index used to pick a slot from
     * locationVos, and addIndex and reduceIndex move that index as bottles come and go.
     */
    private final BottleView bottleView;
    private final FragmentActivity mContext;
    /**
     * Holds whichever send or bottle dialog was created last. The button handlers read text from
     * it and dismiss it, so creating a new dialog changes the one they act on.
     */
    private Dialog mDialog;
    /**
     * Confirmation dialog for a reached limit, shared by the send path (BO1004) and the fish path
     * (BO1003).
     */
    private Dialog dialog;
    private TextView leftFishTimesView;
    private TextView leftSendTimesView;
    /**
     * Created in initAd. showRewardedAd dismisses it unconditionally, so showRewardedAd must not
     * run before initAd has set this field.
     */
    private Dialog mLoadingDialog;
    /**
     * Request code passed with both location permission requests in this class.
     */
    private static final int REQUEST_CODE = 10;
    /**
     * Set when an ad loads and cleared when it is dismissed; showRewardedAd shows an ad only while
     * this is non-null.
     */
    private RewardedAd rewardedAd;
    /**
     * Maps bottle id to its view on screen. Its size is the count that addBottle limits to three,
     * and removeBottleFromCache takes the view out of here.
     */
    private Map<String, View> bottleViewMap = new HashMap<>();
    /**
     * Screen slots filled by initData and indexed by position, five entries in all.
     */
    private List<LocationVo> locationVos= new ArrayList<>();
    /**
     * Reassigned by getLocation and getLastKnownLocation on each call, so it holds no state
     * between them.
     */
    private LocationManager locationManager;
    /**
     * Latest known fix, written by the listener on the main thread and by getLocation on the
     * request thread; checkUserLocation reads this field rather than getLocation's return value.
     */
    volatile Location lastLocation;

    public BottleController(BottleView bottleView, FragmentActivity mContext) {
        this.bottleView = bottleView;
        this.mContext = mContext;
        //在data中设置的基础数据
        initData();
        // initData must run before this, because initView's initLoadBottle reads slots from
        // locationVos.
        initView();
    }

    /**
     * Shows a loading dialog, then loads a rewarded ad and shows it as soon as it arrives. The
     * loading dialog is dismissed in showRewardedAd, which runs from onAdLoaded, or when
     * the load fails.
     */
    public void initAd() {
        // The dialog has empty text and stays up until the ad loads or fails to load.
        mLoadingDialog = DialogCreator.createLoadingDialog(mContext, "");
        mLoadingDialog.show();

        // Clearing rewardedAd on dismissal keeps a used ad from being shown twice; each initAd
        // call loads a new one.
        FullScreenContentCallback fullScreenContentCallback =
                new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {}

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        rewardedAd = null;
                    }
                };
        RewardedAd.load(
                mContext,
                "ca-app-pub-0000000000000000/0000000000",
                new AdRequest.Builder().build(),
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        // The content callback is attached before showing, so dismissing this ad
                        // clears the field.
                        rewardedAd = ad;
                        rewardedAd.setFullScreenContentCallback(fullScreenContentCallback);
                        showRewardedAd();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // On failure no message is shown, and rewardedAd keeps whatever it held
                        // before.
                        mLoadingDialog.dismiss();
                    }
                });
    }

    /**
     * Dismisses the loading dialog even when no ad is present. The reward changes the local counts
     * only after the /resetFishTimes post succeeds.
     */
    public void showRewardedAd() {
        mLoadingDialog.dismiss();
        if (rewardedAd != null) {
            rewardedAd.show(
                    mContext,
                    new OnUserEarnedRewardListener() {
                        @Override
                        public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                            RequestUtil requestUtil = new RequestUtil(mContext);
                            // The reset post carries an empty body.
                            Map<String, Object> map = new HashMap<>();
                            requestUtil.httpPost("/resetFishTimes", map, new IRequestCallback() {
                                @Override
                                public void success(String msg) {
                                    // The request callback may run off the main thread, so the
                                    // stored counts and labels are changed on the UI thread.
                                    mContext.runOnUiThread(() -> {
                                        // Both send and fish counts are set to DAILY_TIMES
                                        // locally; the response text in msg is not parsed at all.
                                        SharePreferenceManager.setLeftFishBottleTimes(SharePreferenceManager.DAILY_TIMES);
                                        SharePreferenceManager.setLeftSendBottleTimes(SharePreferenceManager.DAILY_TIMES);
                                        leftSendTimesView.setText("\u2613" + SharePreferenceManager.getLeftSendBottleTimes());
                                        leftFishTimesView.setText("\u2613" + SharePreferenceManager.getLeftFishBottleTimes());
                                        Toast.makeText(mContext,
                                                "onRewarded! currency: " + rewardItem.getType() +
                                                        "    amount: " +
                                                        rewardItem.getAmount(),
                                                Toast.LENGTH_SHORT).show();
                                    });

                                }
                            });
                        }
                    });
        }
    }



    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    }

    /**
     * Restores cached bottles first, then binds the two counter labels and shows the stored counts
     * with the same prefix character used wherever the counts change.
     */
    public void initView(){
        initLoadBottle();
        leftFishTimesView = bottleView.findViewById(R.id.left_fish_times_view);
        leftSendTimesView = bottleView.findViewById(R.id.left_send_times_view);
        leftSendTimesView.setText("\u2613" + SharePreferenceManager.getLeftSendBottleTimes());
        leftFishTimesView.setText("\u2613" + SharePreferenceManager.getLeftFishBottleTimes());
    }

    /**
     * Five fixed (x, y) positions, applied through setX and setY, so they are in pixels. The n-th
     * bottle shown takes entry n.
     */
    public void initData(){
        locationVos.add(new LocationVo(100f, 600f));
        locationVos.add(new LocationVo(400f, 1000f));
        locationVos.add(new LocationVo(600f, 700f));
        locationVos.add(new LocationVo(400f, 400f));
        locationVos.add(new LocationVo(400f, 500f));

    }

    /**
     * Returns false only when location permission is missing, in which case a request has just
     * been issued. When the location was already uploaded it returns true at once. Otherwise it
     * uploads a position and returns true without waiting for the fix or the answer. The uploaded
     * flag is set only when a fix was sent and the answer's code is "200", so a failed upload or
     * the fixed coordinates are sent again on the next click.
     */
    public Boolean checkUserLocation(){
        // checkLocationPermission has already issued the permission request here, so the click is
        // dropped and the user must tap again after granting.
        if(!checkLocationPermission()){
            return false;
        }
        if(SharePreferenceManager.getUpdateLocation()){
            return true;
        } else{
            RequestUtil requestUtil = new RequestUtil(mContext);
            // Runs on the request thread, ahead of the request that follows this check: getLocation
            // may wait there up to 3 seconds while a fix it asked for arrives on the main looper.
            RequestUtil.runInOrder(() -> {
                getLocation(mContext);
                Map<String, Object> map = new HashMap<>();
                // Only a real fix marks the position as uploaded; after the fixed coordinates below,
                // the next click tries again.
                boolean realFix = lastLocation != null;
                if(lastLocation == null){
                    map.put("lat", 38.93587783828539);
                    map.put("lon", -77.0290058261972);
                } else{
                    map.put("lat", lastLocation.getLatitude());
                    map.put("lon", lastLocation.getLongitude());
                }
                // The post is issued inside the queued task, so it starts only after getLocation
                // has returned, sleep included.
                requestUtil.httpPost("/updateUserLocation", map, new IRequestCallback() {
                    @Override
                    public void success(String msg) {
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        Type type = new TypeToken<MsgRes<String>>() {
                        }.getType();
                        // Only the code is used, together with realFix; the message and data are
                        // ignored.
                        MsgRes<String> msgRes = gson.fromJson(msg, type);
                        if(msgRes.getCode().equals("200") && realFix){
                            SharePreferenceManager.setUpdateLocation();
                        }
                    }
                });
            });
            return true;
        }
    }

    @Override
    public void onClick(View view) {
        // Send path: after the location check, opens a compose dialog whose commit button posts
        // the text.
        if (view.getId() == R.id.send_bottle_btn) {
            // send
            if(!checkUserLocation()){
                return;
            }
            // One listener serves both dialog buttons; clicks with other ids do nothing.
            mDialog = DialogCreator.createBaseDialogSendBottle(mContext, "发送瓶子", v -> {
                if (v.getId() == R.id.jmui_cancel_btn) {
                    // The keyboard is hidden before dismissal so it does not stay open over the
                    // screen.
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    mDialog.dismiss();
                } else if (v.getId() == R.id.jmui_commit_btn) {
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // The text is read through mDialog, which at this point is the compose dialog
                    // just created.
                    EditText editText = mDialog.findViewById(R.id.send_bottle_text);
                    String sendText = editText.getText().toString();
                    // Whitespace-only text is refused with a toast, and the dialog stays open for
                    // editing.
                    if(sendText.trim().equals("")){
                        ToastUtil.shortToast(mContext, "不能扔空瓶子！");
                        return;
                    }
                    RequestUtil requestUtil = new RequestUtil(mContext);
                    Map<String, Object> map = new HashMap<>();
                    map.put("msgContent", sendText);
                    // Lambda form of IRequestCallback. The answer is parsed as MsgRes whose
                    // Integer data is the remaining send count.
                    requestUtil.httpPost("/v3/sendBottle", map, response -> {
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        Type type = new TypeToken<MsgRes<Integer>>() {
                        }.getType();
                        MsgRes<Integer> msgRes = gson.fromJson(response, type);
                        mContext.runOnUiThread(() -> {
                            // A non-200 answer with BO1004 offers a rewarded ad, any other non-200
                            // answer shows the server's text; only a "200" answer has its data
                            // stored as the remaining send count and is told as sent.
                            if (!msgRes.getCode().equals("200") && msgRes.getMsgCode().equals("BO1004")) {
                                // Confirming closes this dialog and calls initAd, which loads and
                                // shows the ad; cancelling only closes it.
                                dialog = DialogCreator.createBaseDialogWithTitle(mContext, "今日捞瓶子次数已用尽，是否观看视频获取更多捞取次数",
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                if (view.getId() == R.id.jmui_cancel_btn) {
                                                    dialog.dismiss();
                                                } else if (view.getId() == R.id.jmui_commit_btn) {
                                                    dialog.dismiss();
                                                    initAd();
                                                }
                                            }
                                        });
                                dialog.show();
                                return;
                            }
                            if (!msgRes.getCode().equals("200")) {
                                ToastUtil.shortToast(mContext, msgRes.getMsg());
                                return;
                            }
                            // For example, data 4 is stored as 4, and the label then shows the
                            // prefix followed by 4.
                            SharePreferenceManager.setLeftSendBottleTimes(msgRes.getData());
                            leftSendTimesView.setText("\u2613" + SharePreferenceManager.getLeftSendBottleTimes());
                            ToastUtil.shortToast(mContext, mContext.getString(R.string.bottle_has_send));
                        });
                    });
                    // The dismiss runs right after the post is issued, not after the server answers.
                    mDialog.dismiss();
                }
            });
            mDialog.show();
        } else if (view.getId() == R.id.fish_btn) {
            // fish
            if(!checkUserLocation()){
                return;
            }

            RequestUtil requestUtil = new RequestUtil(mContext);
            Map<String, Object> map = new HashMap<>();
            requestUtil.httpPost("/v2/fishingBottle", map, response -> {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                Type type = new TypeToken<MsgRes<FishingResVo>>() {
                }.getType();
                MsgRes<FishingResVo> msg = gson.fromJson(response, type);
                // Data is read before the code check; on a non-200 answer it is not used.
                FishingResVo fishingResVo = msg.getData();
                mContext.runOnUiThread(() -> {
                    if(msg.getCode().equals("200")){
                        // The server's fish count replaces the local one.
                        SharePreferenceManager.setLeftFishBottleTimes(fishingResVo.getFishTimes());
                        leftFishTimesView.setText("\u2613" + SharePreferenceManager.getLeftFishBottleTimes());
                        // The bottle first takes the next free slot on screen, then its dialog
                        // opens through showFishBottle.
                        onReceiveBottle(fishingResVo);
                        showFishBottle(requestUtil, fishingResVo);
                        mDialog.show();
                    } else {
                        // Non-200 answers branch on msgCode. BO1001 and any unlisted code only
                        // show a toast, and BO1002 also clears stored location info.
                        if(msg.getMsgCode().equals("BO1001")){
                            ToastUtil.shortToast(mContext, mContext.getString(R.string.have_no_bottle));
                        } else if(msg.getMsgCode().equals("BO1002")){
                            ToastUtil.shortToast(mContext, mContext.getString(R.string.please_location));
                            SharePreferenceManager.clearLocationInfo();
                        } else if(msg.getMsgCode().equals("BO1003")){
                            // BO1003 offers the same rewarded ad as BO1004 on the send path.
                            dialog = DialogCreator.createBaseDialogWithTitle(mContext, "今日捞瓶子次数已用尽，是否观看视频获取更多捞取次数",
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (view.getId() == R.id.jmui_cancel_btn) {
                                                dialog.dismiss();
                                            } else if (view.getId() == R.id.jmui_commit_btn) {
                                                dialog.dismiss();
                                                initAd();
                                            }
                                        }
                                    });
                            dialog.show();
                        } else {
                            ToastUtil.shortToast(mContext, msg.getMsg());
                        }
                    }
                });
            });
        } else {
            // Any other clicked view only hides the soft keyboard.
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Opens the dialog for one bottle, reached from a new catch or a tap on a shown bottle. Cancel
     * posts /sendBack and removes the bottle once the server answers. Commit with non-blank text
     * posts /replyBottle, then removes the bottle and opens a chat with the sender.
     */
    private void showFishBottle(RequestUtil util, FishingResVo fishingResVo){
        mDialog = DialogCreator.createBaseDialogFishBottle(mContext, "瓶子消息", fishingResVo, v -> {
            if (v.getId() == R.id.jmui_cancel_btn) {
                RequestUtil requestUtil = new RequestUtil(mContext);
                Map<String, Object> map = new HashMap<>();
                map.put("bottleId", fishingResVo.getBottleId());
                // The answer is not parsed, so any response removes the bottle and closes the
                // dialog on the UI thread.
                requestUtil.httpPost("/sendBack", map, res -> {
                    mContext.runOnUiThread(() -> {
                        removeBottleFromCache(fishingResVo.getBottleId());
                        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        mDialog.dismiss();
                    });
                });
            } else if (v.getId() == R.id.jmui_commit_btn) {
                // The reply is read through mDialog, which this method has just set to the bottle
                // dialog.
                EditText editText = mDialog.findViewById(R.id.reply_bottle_text);
                String replyText = editText.getText().toString();
                if(replyText != null && !replyText.trim().equals("")){
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // Commit closes the dialog before posting, unlike cancel, which waits for the
                    // answer.
                    mDialog.dismiss();
                    Map<String, Object> replyMap = new HashMap<>();
                    replyMap.put("bottleId", fishingResVo.getBottleId());
                    replyMap.put("msgContent", replyText);
                    // Uses the caller's RequestUtil rather than a new one.
                    util.httpPost("/replyBottle", replyMap, resp -> {
                        mContext.runOnUiThread(()->{
                            String sendUserId = fishingResVo.getSendUserId();
                            // The chat target takes the current user's app key for the sender as
                            // well.
                            String appkey = JMessageClient.getMyInfo().getAppKey();
                            removeBottleFromCache(fishingResVo.getBottleId());
                            Intent intent = new Intent();
                            intent.putExtra("conv_title", fishingResVo.getNickName());
                            intent.putExtra("targetId", sendUserId);
                            intent.putExtra("targetAppKey", appkey);
                            intent.setClass(mContext, ChatActivity.class);

                            // An existing single conversation is reused. A new one is posted on
                            // the EventBus as a createConversation event.
                            Conversation conv = JMessageClient.getSingleConversation(sendUserId, appkey);
                            if(conv == null) {
                                conv = Conversation.createSingleConversation(sendUserId, appkey);
                                Event event = new Event.Builder()
                                        .setType(EventType.createConversation)
                                        .setConversation(conv).build();
                                EventBus.getDefault().post(event);
                            }
                            // An empty text message is created in the conversation before the chat
                            // screen opens; no send call follows here.
                            conv.createSendTextMessage("");
                            mContext.startActivity(intent);
                        });
                    });

                } else {
                    // A blank reply only shows a toast, and the dialog stays open.
                    ToastUtil.shortToast(mContext, "不能回复空的消息！");
                    return;
                }
            }
        });
        mDialog.show();
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {

    }

    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
    }

    /**
     * Rebuilds shown bottles from the cached JSON set, giving the i-th entry the i-th slot. It
     * advances the container index once per entry, so onReceiveBottle continues after them.
     */
    public void initLoadBottle(){
        int i = 0;
        for(String bottleJson : SharePreferenceManager.getLocalBottleList()){
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
            Type type = new TypeToken<FishingResVo>() {
            }.getType();
            FishingResVo vo = gson.fromJson(bottleJson, type);
            LocationVo locationVo = locationVos.get(i);
            addBottle(vo, locationVo.getX(), locationVo.getY());
            i++;
            bottleView.addIndex();
        }
    }

    /**
     * The slot comes from the container's current index: at index 2 the bottle goes to (600, 700).
     * The index advances whether or not addBottle places a view.
     */
    public void onReceiveBottle(FishingResVo msg){
        LocationVo locationVo = locationVos.get(bottleView.getIndex());
        addBottle(msg, locationVo.getX(), locationVo.getY());
        bottleView.addIndex();
    }

    /**
     * Rewrites the cached set without the entries whose parsed bottle id matches, then removes the
     * view and calls bottleView.reduceIndex(). Entries are matched by id, not by JSON text, so every
     * entry with that id is dropped.
     */
    public void removeBottleFromCache(String bottleId){
        Set<String> bottlesList = new HashSet<>();
        for(String jsonVo : SharePreferenceManager.getLocalBottleList()){
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
            Type type = new TypeToken<FishingResVo>() {
            }.getType();
            FishingResVo cachedBottleVo = gson.fromJson(jsonVo, type);
            if(!cachedBottleVo.getBottleId().equals(bottleId)){
                bottlesList.add(jsonVo);
            }
        }
        // The filtered set replaces the stored one before the view is touched.
        SharePreferenceManager.setBottlesList(bottlesList);
        // Removing the map entry frees one of the three display places for addBottle.
        View view = bottleViewMap.remove(bottleId);
        bottleView.removeView(view);
        bottleView.reduceIndex();
    }

    /**
     * Adds one bottle view at (x, y) and keeps the bottle in the cached set. Does nothing when that
     * id is already on screen or three bottles are already shown.
     */
    public void addBottle(FishingResVo fishingResVo, float x, float y){
        if (bottleViewMap.get(fishingResVo.getBottleId()) != null) {
            return;
        }
        // at most three bottles are shown at once
        if (bottleViewMap.size() >= 3) {
            return;
        }
        ConstraintLayout.LayoutParams layoutParams =
                new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT,
                        ConstraintLayout.LayoutParams.WRAP_CONTENT);
        // The same margins apply to every bottle; the position itself comes from setX and setY
        // below.
        layoutParams.setMargins(200, 100, 0, 0);
        // Inflated with no parent, so the layout params set below take effect when the view is
        // added.
        View bottle = LayoutInflater.from(mContext).inflate(R.layout.bottle_layout, null);
        LinearLayout bottleLineLayout = bottle.findViewById(R.id.bottle_line);
        ImageView imageView = bottleLineLayout.findViewById(R.id.rl_gender);
        // Any sex value other than MAN, null included, shows the women icon.
        if ("MAN".equals(fishingResVo.getSex())) {
            imageView.setImageResource(R.drawable.man);
        } else {
            imageView.setImageResource(R.drawable.women);
        }
        TextView locationTv= bottle.findViewById(R.id.location_tx);
        // String concatenation shows a null country or city as the text null.
        locationTv.setText(fishingResVo.getCountry() + " " + fishingResVo.getCity());
        ImageView headIconIv = bottle.findViewById(R.id.head_icon_iv);

        // The avatar loads asynchronously. The head icon keeps its layout image until the callback
        // supplies a file.
        JMessageClient.getUserInfo(fishingResVo.getSendUserId(), new GetUserInfoCallback() {
            @Override
            public void gotResult(int status, String desc, final UserInfo userInfo) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // status and desc are ignored; only a non-null avatar file is decoded.
                        if (userInfo != null && userInfo.getAvatarFile() != null) {
                            headIconIv.setImageBitmap(BitmapFactory.decodeFile(userInfo.getAvatarFile().getPath()));
                        }
                    }
                });
            }
        });
        ImageView bottleImageView = bottleLineLayout.findViewById(R.id.bottleImageView);
        // Tapping the bottle image reopens its dialog with a new RequestUtil.
        bottleImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFishBottle(new RequestUtil(mContext), fishingResVo);
            }
        });
        bottle.setLayoutParams(layoutParams);
        bottle.setX(x);
        bottle.setY(y);
        bottleView.addView(bottle);
        // The entry is added only after the view is added, so the size check counts views actually
        // shown.
        bottleViewMap.put(fishingResVo.getBottleId(), bottle);
        Set<String> bottlesList = SharePreferenceManager.getLocalBottleList();
        // Serialised with a default Gson. Adding the same JSON text twice leaves the set
        // unchanged, but different text for the same id would be stored twice.
        bottlesList.add(new Gson().toJson(fishingResVo));
        SharePreferenceManager.setBottlesList(bottlesList);
    }

    public void sendBottleRequest(String content, String location, String userId, String bottleId) {}

    /**
     * Picks GPS, then the network provider, among enabled providers; with neither it returns null
     * and leaves lastLocation as it was. A last known fix from the chosen provider is stored and
     * returned. Otherwise updates are requested with no minimum time or distance, and the most
     * accurate last known fix of any enabled provider is tried. If there is still none, the thread
     * sleeps 3 seconds. In these cases the return value is null and any fix arrives only through
     * lastLocation.
     */
    private Location getLocation(Context context) {
        // A missing permission triggers a request here, but the method does not return early.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(mContext, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE);
        }

        Location location = null;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Prefer GPS
        List<String> providers = locationManager.getProviders(true);
        String provider;
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        }else{
            return null;
        }
        location = locationManager.getLastKnownLocation(provider);
        if (location != null) {
            // A last known fix is stored in lastLocation as well as returned.
            showLocation(location);
            return location;
        }
        // Zero minimum time and distance ask for every update, and mListener removes itself after
        // the first fix.
        locationManager.requestLocationUpdates(provider, 0, 0, mListener, Looper.getMainLooper());

        // A fix stored by an earlier call or by the listener is kept, and the search over
        // providers is skipped.
        if (lastLocation == null) {
            lastLocation = getLastKnownLocation();
        }
        if(lastLocation == null){
            try {
                // The sleep gives the requested updates a chance to reach lastLocation before the
                // caller reads it.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return location;
    }

    /**
     * Scans each enabled provider and keeps the fix with the smallest accuracy radius: fixes of 30
     * m and 12 m give the 12 m one. Returns null when no provider has a last known fix.
     */
    private Location getLastKnownLocation() {
        // Uses the application context for the system service.
        locationManager = (LocationManager) mContext.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }


    /**
     * Held as a field, so the same instance is passed to requestLocationUpdates and to
     * removeUpdates.
     */
    LocationListener mListener = new LocationListener() {
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // 定位状态变化的时候被回调
            lastLocation = new Location(provider);
        }

        public void onProviderEnabled(String provider) {
            // 定位源可用的时候回调
        }

        public void onProviderDisabled(String provider) {
            // 定位源不可用的时候回调
        }

        @Override
        public void onLocationChanged(Location location) {
            // 位置变化时被回调
            showLocation(location);
            // One fix is all the upload needs.
            ((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        }
    };

    /**
     * Stores the fix only; nothing is drawn.
     */
    private void showLocation(Location location) {
        lastLocation = location;
    }

    /**
     * Returns true with both fine and coarse location granted, and always below API 23, where
     * permissions are granted at install. When either is missing it requests both and returns
     * false.
     */
    public boolean checkLocationPermission() {
        // 检测定位的权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 没有权限，申请权限。
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // The answer reaches the activity with REQUEST_CODE; this method does not wait for
                // it.
                ActivityCompat.requestPermissions(mContext, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE);
                return false;
            } else {
                return true;
            }
        }
        return true;
    }
}
