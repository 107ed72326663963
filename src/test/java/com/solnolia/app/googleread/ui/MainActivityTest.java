/*
 * Robolectric tests that drive MainActivity as a user would, through the add menu item, input and
 * confirm dialogs, row popup menus and list item clicks. They check the rows shown, the stored
 * Sentence records, the clipboard, toasts, analytics log lines and shadow MediaPlayer state.
 * Before every test, setUp clears the SoundPlayer singleton and starts a fresh activity. Every
 * helper that simulates an action then idles the main looper, so listener and adapter updates have
 * run before anything is asserted.
 */
package com.solnolia.app.googleread.ui;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.solnolia.app.googleread.R;
import com.solnolia.app.googleread.model.Sentence;
import com.solnolia.app.googleread.util.TtsUrlBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Context app;
    /**
     * Kept so a test can take the activity down through pause, stop and destroy before start()
     * builds a new one.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Drops any player left by an earlier test; awaitPlayer and the offline test read
        // SoundPlayer.getInstance().player.
        SoundPlayer.instance = null;
        start();
    }

    private void start() {
        // setup() takes the activity through create, start, resume and visible, so the pager
        // fragments and their views exist afterwards.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SamplesFragment samples() {
        return (SamplesFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":0");
    }

    private PoemListFragment poems() {
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
        // position 0 is the samples page and 1 is the poems page. If the adapter has not created
        // the page yet, this gives null.
        return (PoemListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":1");
    }

    private View row(ListView list, int position) {
        // A ListView creates child row views only when it is laid out, so it gets a fixed 480 by
        // 4000 px box. getChildAt indexes the rows on screen, so it matches the adapter position
        // only while the list sits at the top and the row fits in 4000 px; otherwise it returns
        // null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(position);
    }

    private String rowText(int position) {
        return ((TextView) row(samples().listView, position).findViewById(R.id.txtv)).getText().toString();
    }

    /** Answers the latest dialog: with text when it has an input, OK or cancel. */
    private void answer(String text, boolean ok) {
        // Takes the dialog shown most recently. getView is the view given to setView, which for
        // input dialogs is the EditText; confirm dialogs pass null text.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) {
            ((EditText) shadowOf(dialog).getView()).setText(text);
        }
        dialog.getButton(ok ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
    }

    private void add(String text) {
        // Goes through the activity's options-item handling with the add item, which opens the
        // input dialog that answer() then fills in.
        shadowOf(activity).clickMenuItem(R.id.action_add);
        idle();
        answer(text, true);
    }

    private void popup(int position, int itemId) {
        // Each sentence row has its own moreBtn that opens a PopupMenu. The chosen item is then
        // triggered on the latest popup menu, with flags 0.
        row(samples().listView, position).findViewById(R.id.moreBtn).performClick();
        idle();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        menu.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    private static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private ShadowMediaPlayer awaitPlayer(String uri) throws InterruptedException {
        DataSource source = DataSource.toDataSource(uri);
        // Polls up to 500 times, 10 ms apart (about 5 s). It returns only when the current player
        // has this data source and is STARTED; otherwise it fails with AssertionError.
        for (int i = 0; i < 500; i++) {
            MediaPlayer player = SoundPlayer.getInstance().player;
            if (player != null && source.equals(shadowOf(player).getDataSource())
                    && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) {
                return shadowOf(player);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("not played: " + uri);
    }

    @Test
    public void startShowsSentencesAndPoems() {
        View empty = samples().getView().findViewById(R.id.empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("还没有句子，点击添加", ((TextView) empty).getText().toString());
        assertEquals(2, activity.pager.getAdapter().getCount());
        assertEquals("诗词", activity.pager.getAdapter().getPageTitle(1));
    }

    @Test
    public void addStoresTheSentenceFirst() {
        // Adds two sentences; the second input's spaces are trimmed. The newest sentence comes
        // first both in row 0 and in listAll().get(0).
        add("第一句");
        add("  第二句 ");
        assertEquals("第二句", rowText(0));
        assertEquals("第一句", rowText(1));
        Sentence stored = Sentence.listAll().get(0);
        assertEquals("第二句", stored.text);
        assertEquals("zh_CN", stored.language);
        // Index 1 is the second line logged under the MobclickAgent tag.
        assertEquals("event add_new_sentence_event", ShadowLog.getLogsForTag("MobclickAgent").get(1).msg);
    }

    @Test
    public void addWithBlankTextOrCancelStoresNothing() {
        // Text of only spaces trims to empty, so the add is refused with a toast. The next dialog
        // is cancelled, so neither attempt stores a row.
        add("   ");
        assertEquals(app.getString(R.string.input_empty_no_save), latestToast());
        shadowOf(activity).clickMenuItem(R.id.action_add);
        idle();
        answer("不要", false);
        assertTrue(Sentence.listAll().isEmpty());
        assertEquals(0, samples().listView.getAdapter().getCount());
    }

    @Test
    public void editStoresTheNewTextInTheSameRow() {
        add("旧的");
        popup(0, R.id.action_edit);
        // The edit dialog opens prefilled with the row's current text.
        EditText input = (EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        assertEquals("旧的", input.getText().toString());
        answer("新的", true);
        assertEquals(app.getString(R.string.edit_success), latestToast());
        assertEquals("新的", rowText(0));
        List<Sentence> stored = Sentence.listAll();
        assertEquals(1, stored.size());
        assertEquals("新的", stored.get(0).text);

        popup(0, R.id.action_edit);
        // A blank edit is refused and leaves the stored text unchanged.
        answer(" ", true);
        assertEquals(app.getString(R.string.input_empty_edit_fail), latestToast());
        assertEquals("新的", Sentence.listAll().get(0).text);
    }

    @Test
    public void copyPutsTheTextOnTheClipboard() {
        add("复制我");
        popup(0, R.id.action_copy);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("句子", clipboard.getPrimaryClip().getDescription().getLabel().toString());
        assertEquals("复制我", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.copy_to_clipboard_already), latestToast());
    }

    @Test
    public void deleteAsksFirst() {
        add("留下");
        add("删掉");
        popup(0, R.id.action_delete);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("删除", shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.confirm_to_delete), shadowOf(dialog).getMessage().toString());
        // Cancelling keeps both sentences. The next delete on row 0 removes "删掉", which is first
        // because it is newest.
        answer(null, false);
        assertEquals(2, Sentence.listAll().size());

        popup(0, R.id.action_delete);
        answer(null, true);
        assertEquals(1, samples().listView.getAdapter().getCount());
        assertEquals("留下", rowText(0));
        assertEquals("留下", Sentence.listAll().get(0).text);
    }

    @Test
    public void tappingASentencePlaysIt() throws Exception {
        add("你好");
        String uri = TtsUrlBuilder.build("你好", "zh_CN");
        // The locale zh_CN becomes tl=zh-CN, and q is the text percent-encoded as UTF-8 bytes.
        assertEquals("http://translate.google.com/translate_tts?ie=UTF-8&tl=zh-CN&q=%E4%BD%A0%E5%A5%BD", uri);
        // Registers this source with ShadowMediaPlayer, 1000 ms long with no preparation delay, so
        // the shadow player can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ListView list = samples().listView;
        list.performItemClick(row(list, 0), 0, 0);
        ShadowMediaPlayer player = awaitPlayer(uri);

        // Simulates a playback failure; the app answers with the sorry_play_error toast.
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(app.getString(R.string.sorry_play_error), latestToast());
    }

    @Test
    public void withoutNetworkNothingIsSent() throws Exception {
        add("你好");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline. The 300 ms sleep gives any
        // asynchronous playback a chance to appear before checking that no player was set.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ListView list = samples().listView;
        list.performItemClick(row(list, 0), 0, 0);
        Thread.sleep(300);
        assertNull(SoundPlayer.getInstance().player);
    }

    @Test
    public void poemsAreListedAndPlayed() throws Exception {
        ListView list = poems().listView;
        // The poems page holds 44 fixed entries, indexes 0 to 43. Its rows hide moreBtn, so they
        // offer no edit, copy or delete popup.
        assertEquals(44, list.getAdapter().getCount());
        View first = row(list, 0);
        assertEquals("大甲薅，窝是古葛酿。", ((TextView) first.findViewById(R.id.txtv)).getText().toString());
        assertEquals(View.GONE, first.findViewById(R.id.moreBtn).getVisibility());
        assertEquals("今天的新闻联播节目播送完了，感谢您的收看，再见。", ((Sentence) list.getAdapter().getItem(43)).text);

        String uri = TtsUrlBuilder.build(poems().poems[2].text, "zh_CN");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        list.performItemClick(row(list, 2), 2, 2);
        awaitPlayer(uri);
    }

    @Test
    public void savedSentencesComeBackNewestFirst() {
        add("早");
        add("晚");
        // Takes the first activity fully down. Sentence.openDatabase is then called again before a
        // second activity starts, which must read back the rows the first one saved.
        controller.pause().stop().destroy();
        Sentence.openDatabase(app);
        start();
        assertEquals("晚", rowText(0));
        assertEquals("早", rowText(1));
        assertFalse(samples().getView().findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
    }
}
