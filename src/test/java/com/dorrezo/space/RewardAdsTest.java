/*
 * Drives the public RewardAds calls the way a host would, against the run's backend server, and
 * checks callback results, error codes and the totals the backend returns. A nested Recorder takes
 * each call's single answer and polls, through the base class's waitUntil, until a result or an
 * error is set; ok() and failed() then assert which of the two arrived. Most tests initialise the
 * SDK first. The usage-task test also toggles the usage-stats app-op and resets PresentReceiver's
 * static registration flag by reflection. It then follows GService's start through to the report
 * time kept in shared preferences.
 */
package com.dorrezo.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.dorrezo.space.backend.BackendStub;
import com.dorrezo.space.backend.RewardRoutes;
import com.dorrezo.space.code.InitManager;
import com.dorrezo.space.reward.code.PlacementReward;
import com.dorrezo.space.reward.code.RewardRegistry;
import com.dorrezo.space.reward.ow.receiver.PresentReceiver;
import com.dorrezo.space.reward.ow.service.GService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/** RewardAds as a host calls it, against the backend stand-in; the reward totals and the usage task. */
@RunWith(RobolectricTestRunner.class)
public class RewardAdsTest extends CoreTestBase {
    private Application app;

    /** Records whatever one reward call answers: a result, or [task id,] error. */
    class Recorder implements PubTaskNotifyCallback, PayoutCallback, GSpaceRewardPayoutCallback,
            QueryGSpaceRewardsCallback, QueryRewardsCallback {
        Object result;
        String taskId;
        DorrezoError error;

        /**
         * A notify success stores the task id as both taskId and result, so ok() hands back the
         * id.
         */
        public void onNotifySuccess(String id) { taskId = id; result = id; }
        public void onNotifyFailed(String id, DorrezoError e) { taskId = id; error = e; }
        public void onPayoutSuccess(int amount) { result = amount; }
        public void onPayoutSuccess(List<GSpaceReward.GSpaceOrder> orders) { result = orders; }
        public void onPayoutFailed(DorrezoError e) { error = e; }
        public void onQuerySuccess(GSpaceReward reward) { result = reward; }
        public void onQuerySuccess(DorrezoReward reward) { result = reward; }
        public void onQueryFailed(DorrezoError e) { error = e; }

        Recorder await() {
            // Passes as soon as either field is set; a call that answered neither within 10 s
            // fails the test with "timed out".
            assertTrue("timed out", waitUntil(10_000L, () -> result != null || error != null));
            return this;
        }

        @SuppressWarnings("unchecked")
        <T> T ok() {
            await();
            assertNull(String.valueOf(error), error);
            // The cast is unchecked, so the caller's expected type must match the callback that
            // fired, for example Integer after payout.
            return (T) result;
        }

        DorrezoError failed() {
            await();
            // A call must answer one way only; a result alongside the error fails here.
            assertNull(result);
            return error;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private void initSdk() {
        initialised();
        // initialised() does not assert success itself, so this check stops the test early if init
        // never completed.
        assertTrue(ApiMngr.INSTANCE.isInit());
    }

    private DorrezoReward queryRewards() {
        Recorder r = new Recorder();
        RewardAds.queryRewards(r);
        return r.ok();
    }

    @Test
    public void everyCallBeforeInitGives105() {
        // This test does no init, so after the base class's reset each of the five calls must fail
        // with 105, and the notify failure still echoes the task id it was given.
        List<Recorder> calls = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            calls.add(new Recorder());
        }
        RewardAds.notifyPubTaskCompleted("t1", calls.get(0));
        RewardAds.payout(calls.get(1));
        RewardAds.payoutGSpaceReward(Collections.singletonList(new GSpaceReward.GSpaceOrder("o", 1)), calls.get(2));
        RewardAds.queryGSpaceRewards(calls.get(3));
        RewardAds.queryRewards(calls.get(4));
        for (Recorder r : calls) {
            assertEquals(105, r.failed().getCode());
        }
        assertEquals("t1", calls.get(0).taskId);
    }

    @Test
    public void missingTaskIdGives503AndNoOrdersGive505() {
        initSdk();
        // Both null and the empty string give 503, and the failure echoes back exactly the value
        // passed, null included.
        for (String taskId : new String[] {null, ""}) {
            Recorder r = new Recorder();
            RewardAds.notifyPubTaskCompleted(taskId, r);
            assertEquals(503, r.failed().getCode());
            assertEquals(taskId, r.taskId);
        }
        Recorder empty = new Recorder();
        // An empty order list gives 505, and so does a null list passed with extra info.
        RewardAds.payoutGSpaceReward(new ArrayList<>(), empty);
        assertEquals(505, empty.failed().getCode());
        Recorder r = new Recorder();
        RewardAds.payoutGSpaceReward(null, Collections.singletonMap("k", "v"), r);
        assertEquals(505, r.failed().getCode());
    }

    @Test
    public void completedTaskShowsInQueryAndPayoutMovesAvailableToSpent() {
        initSdk();
        String ow = ApiMngr.INSTANCE.getMainOWPlacementId();
        assertEquals("offerwall-1", ow);
        // Totals are read first and only differences are asserted, since one backend serves every
        // test of the run.
        DorrezoReward before = queryRewards();
        // A fresh id each time makes the task new to the backend, so the second notify below is
        // the first repeat.
        String taskId = "task-" + UUID.randomUUID();

        Recorder task = new Recorder();
        Map<String, Object> ext = new HashMap<>();
        ext.put("level", 3);
        RewardAds.notifyPubTaskCompleted(taskId, ext, task);
        assertEquals(taskId, task.ok());

        DorrezoReward after = queryRewards();
        assertEquals(before.getAvailableByPlacement(ow) + RewardRoutes.TASK_REWARD, after.getAvailableByPlacement(ow));
        assertEquals(before.getOfferWallTotalRewards() + RewardRoutes.TASK_REWARD, after.getOfferWallTotalRewards());
        // The extra map reaches the backend and comes back as the placement's extra info in JSON
        // form.
        assertEquals("{\"level\":3}", after.getExtraInfoByPlacement(ow));
        assertTrue(after.toString().contains(ow));

        Recorder payout = new Recorder();
        RewardAds.payout(payout);
        // Payout answers with the amount paid, which equals the total available; afterwards
        // available is 0, spent grows by what was available and rewards stay the same, so spent 4
        // and available 6 would become spent 10 and available 0.
        assertEquals(after.getTotalAvailable(), (int) payout.<Integer>ok());
        DorrezoReward paid = queryRewards();
        assertEquals(0, paid.getTotalAvailable());
        assertEquals(after.getSpentByPlacement(ow) + after.getAvailableByPlacement(ow), paid.getSpentByPlacement(ow));
        assertEquals(after.getRewardsByPlacement(ow), paid.getRewardsByPlacement(ow));

        Recorder again = new Recorder();
        RewardAds.notifyPubTaskCompleted(taskId, again);
        DorrezoError error = again.failed();
        // Notifying the same task id again gives 504, with a message saying it is already
        // completed.
        assertEquals(504, error.getCode());
        assertTrue(error.getMsg().contains("already completed"));
    }

    @Test
    public void gspaceOrdersAreQueriedAndPaidOnce() {
        initSdk();
        Recorder query = new Recorder();
        RewardAds.queryGSpaceRewards(query);
        List<GSpaceReward.GSpaceOrder> orders = query.<GSpaceReward>ok().getOrders();
        assertFalse(orders.isEmpty());
        // Each order carries the backend's fixed per-order reward.
        assertEquals(RewardRoutes.ORDER_REWARD, orders.get(0).getRewards());

        Recorder payout = new Recorder();
        RewardAds.payoutGSpaceReward(orders, payout);
        List<GSpaceReward.GSpaceOrder> paid = payout.ok();
        assertEquals(orders.get(0).getOrderId(), paid.get(0).getOrderId());
        // Paying answers with the paid orders, the same number of them, with the first order
        // first.
        assertEquals(orders.size(), paid.size());

        Recorder twice = new Recorder();
        RewardAds.payoutGSpaceReward(orders, twice);
        DorrezoError error = twice.failed();
        // Paying the same orders a second time gives 506, and the message names the first order's
        // id.
        assertEquals(506, error.getCode());
        assertTrue(error.getMsg().contains(orders.get(0).getOrderId()));
    }

    @Test
    public void backendFailuresReachTheErrorCallbacks() throws Exception {
        initSdk();
        // A server started and stopped at once leaves a URL with nothing listening, so every
        // request below fails; the next test's setup points the host back at the run's server.
        BackendStub gone = BackendStub.start();
        gone.stop();
        ApiMngr.INSTANCE.setHost(gone.url());
        Recorder payout = new Recorder();
        RewardAds.payout(payout);
        // Each call reports a failed request with its own code: payout 501, reward query 502,
        // GSpace query 507.
        assertEquals(501, payout.failed().getCode());
        Recorder query = new Recorder();
        RewardAds.queryRewards(query);
        assertEquals(502, query.failed().getCode());
        Recorder gspace = new Recorder();
        RewardAds.queryGSpaceRewards(gspace);
        assertEquals(507, gspace.failed().getCode());
    }

    @Test
    public void rewardTotalsCountPlacementsByModel() {
        initSdk();
        Map<String, PlacementReward> map = new HashMap<>();
        map.put("interactive-1", reward(5, 2, 3));
        map.put("banner-1", reward(1, 0, 1));
        map.put("offerwall-1", reward(10, 4, 6));
        map.put("gspace-1", reward(7, 7, 0));
        map.put("unknown", reward(2, 0, 2));
        // Built straight from a placement map, without the backend; the original text is what
        // toString() returns.
        DorrezoReward r = DorrezoReward.createBuilder().prm(map).original("text").build();

        // banner-1 counts together with interactive-1: available 3 + 1 = 4, rewards 5 + 1 = 6,
        // spent 2 + 0 = 2.
        assertEquals(4, r.getInteractiveAvailable());
        assertEquals(6, r.getInterstitialTotalRewards());
        assertEquals(2, r.getInteractiveTotalSpent());
        assertEquals(6, r.getOfferWallAvailable());
        assertEquals(10, r.getOfferWallTotalRewards());
        assertEquals(4, r.getOfferWallTotalSpent());
        // Overall totals take all five entries, unknown included: available 3+1+6+0+2 = 12,
        // rewards 5+1+10+7+2 = 25, spent 2+0+4+7+0 = 13.
        assertEquals(12, r.getTotalAvailable());
        assertEquals(25, r.getTotalRewards());
        assertEquals(13, r.getTotalSpent());
        // A placement absent from the map reads as 0 with empty extra info, and a builder given no
        // map totals 0.
        assertEquals(0, r.getAvailableByPlacement("missing"));
        assertEquals("", r.getExtraInfoByPlacement("missing"));
        assertEquals("text", r.toString());
        assertEquals(0, DorrezoReward.createBuilder().build().getTotalRewards());
    }

    private static PlacementReward reward(int rewards, int spent, int available) {
        PlacementReward r = new PlacementReward();
        r.rewards = rewards;
        r.spent = spent;
        r.available = available;
        return r;
    }

    @Test
    public void initSuccessStartsTheUsageTaskOnlyWithUsageAccess() {
        // A device without usage access, whose process has not registered the receiver yet (the
        // flag lives for the whole run, and other tests' apps had usage access).
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        setUsageAccess(appOps, AppOpsManager.MODE_IGNORED);
        ((AtomicBoolean) ReflectionHelpers.getStaticField(PresentReceiver.class, "mHasRegister")).set(false);
        ShadowApplication shadowApp = shadowOf(app);
        // With usage access refused, neither init nor a direct startServiceTask starts GService or
        // registers the present receiver.
        initSdk();
        GService.startServiceTask(app);
        assertNull(startedTask(shadowApp));
        assertFalse(hasPresentReceiver(shadowApp));

        setUsageAccess(appOps, AppOpsManager.MODE_ALLOWED);
        // hasUsagePermission reads the app-op just set, so it now reports access.
        assertTrue(ApiMngr.INSTANCE.hasUsagePermission(app));
        // The SDK starts again, now with usage access: the init-success action starts the task.
        InitManager.INSTANCE.setInitStatus(-1);
        initSdk();
        assertTrue(hasPresentReceiver(shadowApp));
        // startedTask drains the started-service queue, so this is the GService start queued after
        // the earlier intents were consumed.
        Intent start = startedTask(shadowApp);
        assertEquals(GService.ACTION_START_TASK, start.getAction());

        // Runs the service's start command directly, which stores a usage report time above 0 in
        // the DorrezoInfo preferences.
        Robolectric.buildService(GService.class, start).create().startCommand(0, 1);
        SharedPreferences prefs = app.getSharedPreferences("DorrezoInfo", Context.MODE_PRIVATE);
        long started = prefs.getLong(RewardRegistry.usageReportTimeKey, 0);
        assertTrue(started > 0);

        // The user comes back to the device: the task reports usage and moves its mark on.
        sleep(5);
        // The user-present broadcast reaches the registered receiver; the stored mark must then
        // grow past the start command's, and the pause before gives the clock time to move.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(waitUntil(10_000L, () -> prefs.getLong(RewardRegistry.usageReportTimeKey, 0) > started));

        // A GSpace closing reports too.
        long reported = prefs.getLong(RewardRegistry.usageReportTimeKey, 0);
        sleep(5);
        // Closing an ad through the reward registry reports usage too, pushing the mark past the
        // previous one.
        RewardRegistry.Holder.instance.onAdClose("controller-1");
        assertTrue(waitUntil(10_000L, () -> prefs.getLong(RewardRegistry.usageReportTimeKey, 0) > reported));

        // Started from a shorter-lived context, such as an activity's, the receiver is registered
        // on the application instead.
        ((AtomicBoolean) ReflectionHelpers.getStaticField(PresentReceiver.class, "mHasRegister")).set(false);
        // Collects every receiver registered on the wrapper itself; the wrapper answers null and
        // passes nothing on.
        List<BroadcastReceiver> onCaller = new ArrayList<>();
        GService.startServiceTask(new ContextWrapper(app) {
            @Override
            public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
                onCaller.add(receiver);
                return null;
            }
        });
        // Nothing was registered on the calling context, and the application now holds
        // PresentReceiver's static receiver instance.
        assertTrue(onCaller.isEmpty());
        assertTrue(shadowApp.getRegisteredReceivers().stream().anyMatch(
                w -> w.getBroadcastReceiver() == ReflectionHelpers.getStaticField(PresentReceiver.class, "mReceiver")));
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private void setUsageAccess(AppOpsManager appOps, int mode) {
        // Sets the usage-stats mode for this app's uid and package on the shadowed AppOpsManager.
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    private static Intent startedTask(ShadowApplication shadowApp) {
        // getNextStartedService removes each intent it returns, so intents for other services are
        // used up along the way; gives null when none match.
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && GService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private static boolean hasPresentReceiver(ShadowApplication shadowApp) {
        for (ShadowApplication.Wrapper wrapper : shadowApp.getRegisteredReceivers()) {
            // Both the receiver type and a filter with the user-present action must match.
            if (wrapper.getBroadcastReceiver() instanceof PresentReceiver
                    && wrapper.getIntentFilter().hasAction(Intent.ACTION_USER_PRESENT)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void presentReceiverHandsEachActionToItsListeners() {
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        PresentReceiver.OnScreenChangedListener l1 = first::add;
        PresentReceiver.OnScreenChangedListener l2 = second::add;
        PresentReceiver.addOnAppStatusChangedListener(l1);
        PresentReceiver.addOnAppStatusChangedListener(l2);
        // l2 is added twice, yet by the expectations below it hears each action once, and a single
        // removal silences it.
        PresentReceiver.addOnAppStatusChangedListener(l2);
        BroadcastReceiver receiver = new PresentReceiver();

        receiver.onReceive(app, new Intent(Intent.ACTION_DREAMING_STARTED));
        // An intent without an action and a null intent reach no listener.
        receiver.onReceive(app, new Intent());
        receiver.onReceive(app, null);
        PresentReceiver.removeOnAppStatusChangedListener(l2);
        receiver.onReceive(app, new Intent(Intent.ACTION_DREAMING_STOPPED));
        // Listeners are held statically, so both are removed before the test ends to keep them out
        // of later tests.
        PresentReceiver.removeOnAppStatusChangedListener(l1);

        assertEquals(List.of(Intent.ACTION_DREAMING_STARTED, Intent.ACTION_DREAMING_STOPPED), first);
        assertEquals(List.of(Intent.ACTION_DREAMING_STARTED), second);
    }
}
