/*
 * Drives MainActivity and its BottleController end to end under Robolectric, against a
 * BottleServer on the base_url port. Each test starts with location permissions granted and a GPS
 * fix preset. Tests sign users in with start, click real views and dialog buttons, and call settle
 * after each action. Settle makes sure every queued request is answered and its results reach the
 * main looper before the test checks toasts, dialogs, counters, stored settings and the server's
 * kept replies. Users A and B share one server within a test, so a bottle A throws can be fished
 * by B, and EventBus events are gathered in events.
 */
package jiguang.chat.controller;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import bottleserver.BottleServer;
import cn.jpush.im.android.api.JMessageClient;
import jiguang.chat.R;
import jiguang.chat.activity.ChatActivity;
import jiguang.chat.activity.MainActivity;
import jiguang.chat.entity.Event;
import jiguang.chat.entity.EventType;
import jiguang.chat.utils.SharePreferenceManager;
import jiguang.chat.utils.request.RequestUtil;
import jiguang.chat.view.BottleView;

@RunWith(RobolectricTestRunner.class)
public class BottleControllerTest {
    /** The screen's own views: two counters and two buttons; bottles come after them. */
    private static final int SCREEN_VIEWS = 4;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by onEvent; JUnit makes a new test instance for each test, so it starts empty every
     * time.
     */
    private final List<Event> events = new ArrayList<>();
    private BottleServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, so bottles, counters and replies never carry over. It binds
        // the base_url port, so tearDown must stop it before the next setUp binds again.
        server = new BottleServer(new URL(app.getString(R.string.base_url)).getPort());
        EventBus.getDefault().register(this);
        // Grants both location permissions; withoutPermissionATapOnlyAsksForIt takes the fine one
        // back.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        // The preset last known fix; BottleServer keeps an uploaded fix rounded to one decimal as
        // the bottle's country and city.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @After
    public void tearDown() {
        // The EventBus default instance is shared, so unregistering keeps later tests' events out
        // of this instance.
        EventBus.getDefault().unregister(this);
        server.stop();
    }

    @Subscribe
    public void onEvent(Event event) {
        events.add(event);
    }

    /** Signs the user in and opens the bottle screen; this user's position is not uploaded yet. */
    private void start(String userName) {
        // Switches the signed-in user; RequestUtil reads this name into each request's userName
        // header.
        JMessageClient.login(userName);
        // Builds a new MainActivity, which runs SharePreferenceManager.init on the same "bottle"
        // file again, so stored counters and cached bottles stay across a change of user.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Cleared after setup, so the upload flag reads false at the start of every session in
        // these tests.
        SharePreferenceManager.clearLocationInfo();
    }

    /** Waits until every request made so far is answered and its answer shown. */
    private void settle() throws InterruptedException {
        // Runs pending main-thread work first, so any requests that clicks queue from posted tasks
        // are in the queue.
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch answered = new CountDownLatch(1);
        // A dummy post to "/" joins the queue behind every earlier request, and the executor runs
        // one task at a time in order, so this answer means all earlier answers are in.
        // BottleServer answers it with a failure JSON, which is ignored. A user must be signed in,
        // since httpPost reads the user's name.
        new RequestUtil(app).httpPost("/", new HashMap<>(), body -> answered.countDown());
        // A request that fails with an IOException never calls back, so an unreachable server
        // fails the test here after 5 seconds.
        assertTrue(answered.await(5, TimeUnit.SECONDS));
        // Idles again so that main-thread work posted by the answered requests runs before the
        // caller asserts, such as toasts and counter updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog tap(int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        settle();
        // Null if no dialog has been shown yet in this test; otherwise the last one shown, which
        // may come from before this tap.
        return ShadowDialog.getLatestDialog();
    }

    private void press(Dialog dialog, int buttonId) throws InterruptedException {
        dialog.findViewById(buttonId).performClick();
        settle();
    }

    private Dialog write(Dialog dialog, int textId, String text, int buttonId) throws InterruptedException {
        ((EditText) dialog.findViewById(textId)).setText(text);
        press(dialog, buttonId);
        return dialog;
    }

    private Dialog throwBottle(String text) throws InterruptedException {
        // Opens the send dialog, types the text and presses commit, then returns the send dialog
        // whatever the commit did.
        return write(tap(R.id.send_bottle_btn), R.id.send_bottle_text, text, R.id.jmui_commit_btn);
    }

    private static String text(View textView) {
        return ((TextView) textView).getText().toString();
    }

    private BottleView bottleView() {
        return activity.findViewById(R.id.bottle_view);
    }

    private int bottlesOnScreen() {
        // Subtracts the four screen views, so the bottles must be the only other children of the
        // bottle view.
        return bottleView().getChildCount() - SCREEN_VIEWS;
    }

    /** A throws one bottle, then B signs in and fishes it. */
    private Dialog fishBottleOfA(String text) throws InterruptedException {
        start("A");
        throwBottle(text);
        // Signing in as B rebuilds the screen. A's bottle is only on the server, and BottleServer
        // gives a fisher the oldest bottle not thrown by that fisher, so B gets it.
        start("B");
        return tap(R.id.fish_btn);
    }

    @Test
    public void openingShowsStoredCountersAndThreeCachedBottles() {
        start("A");
        SharePreferenceManager.setLeftFishBottleTimes(3);
        SharePreferenceManager.setLeftSendBottleTimes(4);
        Set<String> cached = new HashSet<>();
        for (int id = 1; id <= 4; id++) {
            // Cached entries are FishingResVo JSON with sender C, sex MAN and location x and y,
            // but no message text.
            cached.add("{\"bottleId\":\"" + id + "\",\"sendUserId\":\"C\",\"sex\":\"MAN\",\"country\":\"x\",\"city\":\"y\"}");
        }
        SharePreferenceManager.setBottlesList(cached);
        // Rebuilding the screen makes it read the stored counters and the four cached bottles.
        start("A");
        assertEquals("\u2613" + 3, text(activity.findViewById(R.id.left_fish_times_view)));
        assertEquals("\u2613" + 4, text(activity.findViewById(R.id.left_send_times_view)));
        // Of four cached bottles the screen is expected to place three, each at a different one of
        // the listed positions.
        assertEquals(3, bottlesOnScreen());
        Set<String> positions = new HashSet<>();
        for (int i = SCREEN_VIEWS; i < SCREEN_VIEWS + 3; i++) {
            View bottle = bottleView().getChildAt(i);
            positions.add(bottle.getTranslationX() + "," + bottle.getTranslationY());
            // The location label is expected as country, a space, then city.
            assertEquals("x y", text(bottle.findViewById(R.id.location_tx)));
            ImageView gender = bottle.findViewById(R.id.rl_gender);
            // Sex MAN is expected to show the man drawable.
            assertEquals(R.drawable.man, shadowOf(gender.getDrawable()).getCreatedFromResId());
        }
        // Compared as a set, so the test does not fix which bottle takes which position;
        // translations print as floats, such as 100.0.
        assertEquals(new HashSet<>(Arrays.asList("100.0,600.0", "400.0,1000.0", "600.0,700.0")), positions);
    }

    @Test
    public void throwingBottlesCountsDown() throws InterruptedException {
        start("A");
        Dialog dialog = throwBottle("hello");
        // The throw can succeed only if the fix was uploaded first, since BottleServer refuses a
        // sender with no stored location; the last assertion checks the upload flag.
        assertEquals(app.getString(R.string.bottle_has_send), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        // Expected as 5 minus 1, which is also the throwsLeft that BottleServer answers with.
        assertEquals("\u2613" + 4, text(activity.findViewById(R.id.left_send_times_view)));
        throwBottle("again");
        assertEquals("\u2613" + 3, text(activity.findViewById(R.id.left_send_times_view)));
        assertTrue(SharePreferenceManager.getUpdateLocation());
    }

    @Test
    public void sendDialogRefusesBlankTextAndCancelCloses() throws InterruptedException {
        start("A");
        // Whitespace-only text is expected to be refused before any request: the dialog stays open
        // and the counter stays at 5.
        Dialog dialog = throwBottle("   ");
        assertEquals("不能扔空瓶子！", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        press(dialog, R.id.jmui_cancel_btn);
        assertFalse(dialog.isShowing());
        assertEquals("\u2613" + 5, text(activity.findViewById(R.id.left_send_times_view)));
    }

    @Test
    public void fishedBottleIsShownKeptAndRestored() throws InterruptedException {
        Dialog dialog = fishBottleOfA("hello from A");
        assertTrue(dialog.isShowing());
        assertEquals("hello from A", text(dialog.findViewById(R.id.bottle_content)));
        // From the preset fix: 31.23 and 121.47 format as 31.2 and 121.5, joined as nickname, two
        // spaces, country, a space, city.
        assertEquals("A  31.2 121.5", text(dialog.findViewById(R.id.bottle_from)));
        // B's fish counter after one catch is 5 minus 1.
        assertEquals("\u2613" + 4, text(activity.findViewById(R.id.left_fish_times_view)));
        View bottle = bottleView().getChildAt(SCREEN_VIEWS);
        // The first bottle on screen is expected at 100, 600, one of the positions the opening
        // test lists.
        assertEquals(100f, bottle.getTranslationX(), 0);
        assertEquals(600f, bottle.getTranslationY(), 0);
        ImageView gender = bottle.findViewById(R.id.rl_gender);
        // BottleServer's bottle data has no sex field, and a missing sex is expected to show the
        // women drawable.
        assertEquals(R.drawable.women, shadowOf(gender.getDrawable()).getCreatedFromResId());
        assertEquals(1, SharePreferenceManager.getLocalBottleList().size());
        // Rebuilding the screen for B is expected to restore the bottle from the stored cache.
        start("B");
        assertEquals(1, bottlesOnScreen());
    }

    @Test
    public void sendingBackReturnsTheBottleToTheSea() throws InterruptedException {
        Dialog dialog = fishBottleOfA("hello from A");
        // Cancel on a fished bottle sends it back: it leaves the screen and the cache, and the
        // server returns it to the sea, so the next fish gets the same text.
        press(dialog, R.id.jmui_cancel_btn);
        assertFalse(dialog.isShowing());
        assertEquals(0, bottlesOnScreen());
        assertTrue(SharePreferenceManager.getLocalBottleList().isEmpty());
        assertEquals("hello from A", text(tap(R.id.fish_btn).findViewById(R.id.bottle_content)));
    }

    @Test
    public void throwingOrFishingWithoutBottleOrUploadedPosition() throws InterruptedException {
        start("B");
        // Marks the position as uploaded though B never uploaded one, so BottleServer still has no
        // location for B.
        SharePreferenceManager.setUpdateLocation();
        throwBottle("hello");
        // BottleServer's msg for the refusal is expected to show as the toast, and the send
        // counter stays at 5.
        assertEquals("no location uploaded", ShadowToast.getTextOfLatestToast());
        assertEquals("\u2613" + 5, text(activity.findViewById(R.id.left_send_times_view)));
        tap(R.id.fish_btn);
        // A no-location refusal on fishing is expected to give the please_location toast and clear
        // the flag, so the next tap uploads the fix again.
        assertEquals(app.getString(R.string.please_location), ShadowToast.getTextOfLatestToast());
        assertFalse(SharePreferenceManager.getUpdateLocation());
        tap(R.id.fish_btn);
        // With the fix uploaded, the fish reaches an empty sea and is expected to toast
        // have_no_bottle and set the flag again.
        assertEquals(app.getString(R.string.have_no_bottle), ShadowToast.getTextOfLatestToast());
        assertTrue(SharePreferenceManager.getUpdateLocation());
    }

    @Test
    public void withoutAFixATapGoesOnAndTheFixIsUploadedOnceKnown() throws InterruptedException {
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // No last known fix, so the screen has to wait for location updates.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        start("A");
        long tapped = System.nanoTime();
        activity.findViewById(R.id.fish_btn).performClick();
        // The click must return within two seconds, so waiting for a fix must not block the main
        // thread.
        assertTrue("the screen waits for no fix", System.nanoTime() - tapped < 2_000_000_000L);
        settle();
        assertEquals(app.getString(R.string.have_no_bottle), ShadowToast.getTextOfLatestToast());
        assertFalse(SharePreferenceManager.getUpdateLocation());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.86);
        fix.setLongitude(2.35);
        // Delivering a fix is expected to leave no update listener registered, so only one fix is
        // taken.
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        throwBottle("from Paris");
        assertTrue(SharePreferenceManager.getUpdateLocation());
        start("B");
        // The later throw carries the delivered fix: 48.86 and 2.35 are expected as 48.9 and 2.4.
        assertEquals("A  48.9 2.4", text(tap(R.id.fish_btn).findViewById(R.id.bottle_from)));
    }

    @Test
    public void withoutPermissionATapOnlyAsksForIt() throws InterruptedException {
        // Fine location is denied while coarse stays granted; the taps are expected to request
        // fine location and do nothing else.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        start("A");
        assertNull(tap(R.id.send_bottle_btn));
        assertNull(tap(R.id.fish_btn));
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(SharePreferenceManager.getUpdateLocation());
    }

    @Test
    public void replyFromATappedBottleOpensTheChat() throws InterruptedException {
        Dialog first = fishBottleOfA("hello from A");
        // Dismissed so that the next latest dialog can only come from tapping the bottle on
        // screen.
        first.dismiss();
        // findViewById on the bottle view finds the first bottle image, here the only one.
        ImageView bottle = bottleView().findViewById(R.id.bottleImageView);
        bottle.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotSame(first, dialog);
        assertTrue(dialog.isShowing());
        // Committing is expected to post the reply to A and remove the bottle from screen and
        // cache. It should also post one createConversation event with the single conversation for
        // A and start ChatActivity for it.
        write(dialog, R.id.reply_bottle_text, "hi A", R.id.jmui_commit_btn);
        assertFalse(dialog.isShowing());
        assertEquals(0, bottlesOnScreen());
        assertTrue(SharePreferenceManager.getLocalBottleList().isEmpty());
        assertEquals(Arrays.asList("hi A"), server.getReplies("A"));
        assertEquals(1, events.size());
        assertEquals(EventType.createConversation, events.get(0).getType());
        String appKey = JMessageClient.getMyInfo().getAppKey();
        assertSame(JMessageClient.getSingleConversation("A", appKey), events.get(0).getConversation());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("A", intent.getStringExtra("targetId"));
        assertEquals(appKey, intent.getStringExtra("targetAppKey"));
        // ChatActivity titles itself from the intent, so the intent is expected to carry A as
        // conv_title too.
        assertEquals("A", Robolectric.buildActivity(ChatActivity.class, intent).setup().get().getTitle());
    }

    @Test
    public void blankReplyIsRefusedAndASecondReplyFindsTheConversation() throws InterruptedException {
        start("A");
        throwBottle("one");
        throwBottle("two");
        start("B");
        // A single space is refused like blank bottle text.
        Dialog dialog = write(tap(R.id.fish_btn), R.id.reply_bottle_text, " ", R.id.jmui_commit_btn);
        assertEquals("不能回复空的消息！", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        write(dialog, R.id.reply_bottle_text, "re one", R.id.jmui_commit_btn);
        // B's second fish gets A's next bottle, since BottleServer hands out the oldest bottle not
        // thrown by the fisher.
        write(tap(R.id.fish_btn), R.id.reply_bottle_text, "re two", R.id.jmui_commit_btn);
        assertEquals(Arrays.asList("re one", "re two"), server.getReplies("A"));
        // The second reply finds the conversation the first made, so only one createConversation
        // event is posted.
        assertEquals(1, events.size());
    }

    @Test
    public void rewardedAdRestoresBothCountersAfterTheLastThrow() throws InterruptedException {
        start("A");
        // Set to 0 so that the ad restoring it to 5 shows.
        SharePreferenceManager.setLeftFishBottleTimes(0);
        for (int i = 0; i < 5; i++) {
            throwBottle("bottle " + i);
        }
        // With 5 minus 5 throws left, a sixth throw is expected to open an ad offer, a new dialog,
        // instead of sending.
        Dialog sendDialog = throwBottle("one too many");
        Dialog offer = ShadowDialog.getLatestDialog();
        assertNotSame(sendDialog, offer);
        assertEquals("\u2613" + 0, text(activity.findViewById(R.id.left_send_times_view)));
        // Accepting is expected to reset both counters to 5 locally and on the server, so the next
        // throw succeeds and leaves 4.
        press(offer, R.id.jmui_commit_btn);
        assertFalse(offer.isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("onRewarded! currency: reward    amount: 1", ShadowToast.getTextOfLatestToast());
        assertEquals(5, SharePreferenceManager.getLeftSendBottleTimes());
        assertEquals(5, SharePreferenceManager.getLeftFishBottleTimes());
        assertEquals("\u2613" + 5, text(activity.findViewById(R.id.left_send_times_view)));
        assertEquals("\u2613" + 5, text(activity.findViewById(R.id.left_fish_times_view)));
        throwBottle("after the ad");
        assertEquals("\u2613" + 4, text(activity.findViewById(R.id.left_send_times_view)));
    }

    @Test
    public void cancellingOrFailingTheAdOfferAfterTheLastFishLeavesTheCounters() throws InterruptedException {
        Dialog dialog = fishBottleOfA("hello from A");
        // Each round sends the bottle back and fishes it again, so catches two to five take the
        // counter to 3, 2, 1, 0. The sixth tap, with none left, is expected to open the ad offer.
        for (int i = 0; i < 5; i++) {
            press(dialog, R.id.jmui_cancel_btn);
            dialog = tap(R.id.fish_btn);
        }
        assertEquals("\u2613" + 0, text(activity.findViewById(R.id.left_fish_times_view)));
        assertNull("the ad offer, not a bottle", dialog.findViewById(R.id.reply_bottle_text));
        press(dialog, R.id.jmui_cancel_btn);
        assertFalse(dialog.isShowing());
        assertEquals("\u2613" + 0, text(activity.findViewById(R.id.left_fish_times_view)));
        // Cancelling the offer is expected to open no other dialog.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        dialog = tap(R.id.fish_btn);
        // No active network, so accepting the ad is expected to fail, close the loading dialog and
        // keep the stored count at 0.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        press(dialog, R.id.jmui_commit_btn);
        assertFalse("the loading dialog", ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, SharePreferenceManager.getLeftFishBottleTimes());
    }

    @Test
    public void anyOtherTapHidesTheKeyboard() {
        start("A");
        InputMethodManager imm = app.getSystemService(InputMethodManager.class);
        imm.showSoftInput(bottleView(), 0);
        // A click on the bottle view itself goes to the controller, which is expected to hide the
        // keyboard.
        bottleView().performClick();
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
