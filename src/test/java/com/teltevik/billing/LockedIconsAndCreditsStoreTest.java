/*
 * Checks how a locked icon is paid for with credits and, when credits run short, how the credits
 * store adds credits and finishes the unlock. Keywords and icons are installed, and the icons the
 * store manager reads as locked are gathered. Two TeltevikLockedIconHelper instances then drive
 * clicks inside a shown popup. A pending-purchase flag in IabHelper decides whether a store
 * purchase is paid. The credit balance and the set of unlocked icons carry over from step to step,
 * so the amounts asserted in each step depend on the steps before it.
 */
package com.teltevik.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.teltevik.IconData;
import com.teltevik.R;
import com.teltevik.Teltevik;
import com.teltevik.billing.utils.IabHelper;
import com.teltevik.data.ITeltevikDataParser;
import com.teltevik.data.TeltevikLockedIconHelper;
import com.teltevik.data.TeltevikPhraseReplacementData;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.TeltevikStoreManager;
import com.teltevik.testutil.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockedIconsAndCreditsStoreTest {

    @Test
    public void lockedIconUnlocksWithCreditsElseStoreWherePaidPurchaseAddsCreditsAndUnlockCompletes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Teltevik.init(app);
        TestBackend.installKeywordsAndIcons(app);
        ITeltevikDataParser parser = TeltevikPhraseReplacementData.getDataParser();
        List<IconData> locked = new ArrayList<IconData>();
        for (IconData icon : parser.getIconIdsToIconData().values()) {
            if (TeltevikStoreManager.isIconLocked(icon, parser)) {
                locked.add(icon);
            }
        }
        // The installed test data yields exactly two locked icons, and the rest of the test relies
        // on indexes 0 and 1.
        assertEquals(2, locked.size());
        IconData first = locked.get(0), second = locked.get(1);
        TeltevikPrivateConfig config = TeltevikPrivateConfig.getInstance();

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout content = new LinearLayout(host);
        Button balanceButton = new Button(host);
        ImageView img1 = new ImageView(host), lock1 = new ImageView(host), img2 = new ImageView(host), lock2 = new ImageView(host);
        for (View v : new View[] {balanceButton, img1, lock1, img2, lock2}) {
            content.addView(v);
        }
        PopupWindow popup = new PopupWindow(content, 400, 400);
        // The popup is shown over the host's decor view, the same view later given to each helper.
        popup.showAtLocation(host.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
        List<Object> clicked = new ArrayList<Object>();

        // Store disabled: no icon reads as locked, the balance is hidden and a click goes straight through, unpaid.
        int initial = TeltevikStoreManager.getUserCreditsLeft();
        config.creditsStoreEnabled = false;
        Button hiddenBalance = new Button(host);
        new TeltevikLockedIconHelper(parser, clicked::add, null, hiddenBalance, popup, host.getWindow().getDecorView(), true, host, "test")
                .onIconClicked(img1, lock1, first, "free");
        assertEquals(View.GONE, hiddenBalance.getVisibility());
        assertEquals(List.of("free"), clicked);
        assertFalse(TeltevikStoreManager.isIconUnlocked(first.getId()));
        assertEquals(initial, TeltevikStoreManager.getUserCreditsLeft());
        config.creditsStoreEnabled = true;
        clicked.clear();

        // This helper is built with the store enabled, and its constructor writes the current
        // balance into balanceButton's text.
        TeltevikLockedIconHelper helper = new TeltevikLockedIconHelper(parser, clicked::add, null, balanceButton, popup,
                host.getWindow().getDecorView(), true, host, "test");
        assertEquals(Integer.toString(TeltevikStoreManager.getUserCreditsLeft()), balanceButton.getText().toString());

        // Credits just enough: the icon unlocks in place and its price is paid.
        TeltevikStoreManager.addUserCreditsAvailable(config.getIconPriceInCredits(first.getId()) - initial);
        helper.setIconAndLockVisibility(img1, lock1, first);
        assertEquals(View.VISIBLE, lock1.getVisibility());
        helper.onIconClicked(img1, lock1, first, "first");
        assertTrue(TeltevikStoreManager.isIconUnlocked(first.getId()));
        assertEquals(0, TeltevikStoreManager.getUserCreditsLeft());
        // Advances the main looper by 1.3 s of simulated time so the lock hiding checked next has
        // had time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals(View.GONE, lock1.getVisibility());
        assertEquals(List.of("first"), clicked);
        // A view that showed the dimmed locked icon, bound again to the unlocked one, shows it whole.
        helper.setIconAndLockVisibility(img2, lock2, second);
        // img2 is first bound to the locked second icon and then rebound to first, so its alpha
        // has to be reset.
        helper.setIconAndLockVisibility(img2, lock2, first);
        assertEquals(1f, img2.getAlpha(), 0f);

        // Too few credits: the store starts and nothing is paid.
        int price = config.getIconPriceInCredits(second.getId());
        // After the first unlock the balance is 0, so this sets it to exactly one credit short.
        TeltevikStoreManager.addUserCreditsAvailable(price - 1);
        helper.onIconClicked(img2, lock2, second, "second");
        // Reading the started intent consumes it, so the null check at the end shows that no other
        // activity was started afterwards.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(TeltevikCreditsStoreActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(second.getId(), intent.getStringExtra(TeltevikCreditsStoreActivity.KEY_ICON_TRYING_TO_UNLOCK));
        assertFalse(TeltevikStoreManager.isIconUnlocked(second.getId()));
        assertEquals(price - 1, TeltevikStoreManager.getUserCreditsLeft());

        // In the store a purchase adds nothing until the test lets the billing stand-in's purchase succeed.
        ActivityController<TeltevikCreditsStoreActivity> store = Robolectric.buildActivity(TeltevikCreditsStoreActivity.class, intent).setup();
        // Lets work that setup posted to the main looper run before the balance text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        TextView shown = store.get().findViewById(R.id.teltevik_credits_store_credits_balance);
        assertEquals(Integer.toString(price - 1), shown.getText().toString());
        Button buy250 = store.get().findViewById(R.id.teltevik_credits_store_250_coins_button);
        // The amount label is the first child of the buy button's row.
        TextView amount250 = (TextView) ((LinearLayout) buy250.getParent()).getChildAt(0);
        // The inventory query gives SKU details with no price, so the button shows N/A.
        assertEquals("250 coins: N/A", amount250.getText() + ": " + buy250.getText());
        // Without the flag, launchPurchaseFlow ends unpaid and reports a user cancel, so nothing
        // is added.
        buy250.performClick();
        assertEquals(price - 1, TeltevikStoreManager.getUserCreditsLeft());
        IabHelper.succeedNextPurchaseForTest();
        // The flag lets exactly one purchase succeed, which adds 250 credits.
        buy250.performClick();
        assertEquals(price - 1 + 250, TeltevikStoreManager.getUserCreditsLeft());
        // The flag was cleared by the paid purchase, so this click ends unpaid again.
        buy250.performClick();
        assertEquals(price - 1 + 250, TeltevikStoreManager.getUserCreditsLeft());

        // Back from the store the icon that sent the user there is unlocked with the new credits.
        store.get().findViewById(R.id.teltevik_credits_store_close_store_button).performClick();
        store.pause().stop().destroy();
        // Gives the helper three simulated seconds to finish the unlock once the store has closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(TeltevikStoreManager.isIconUnlocked(second.getId()));
        // The balance was price - 1 + 250, and paying the price leaves 249.
        assertEquals(249, TeltevikStoreManager.getUserCreditsLeft());
        assertEquals(List.of("first", "second"), clicked);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
