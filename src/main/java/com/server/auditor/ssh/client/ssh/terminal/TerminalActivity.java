/*
 * Shows each open terminal session as a ViewPager page. showSessions rebuilds the pages from
 * SessionManager on creation, on each new intent and on each session-connected or session-closed
 * bus event. Views are created once per session id and carried across rebuilds, so a session's
 * screen and completion state survive. Each view passes typed text to its own CompletionManager
 * before writing it to the session, and the completion bar lists the suggestions. The activity
 * finishes when no session remains.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.events.SessionClosedEvent;
import com.server.auditor.ssh.client.session.events.SessionConnectedEvent;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.tabs.TerminalTabsPanel;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.widget.ScrollableViewPager;
import com.valmenex.terminal.colorscheme.ColorSchemes;
import com.valmenex.terminal.completion.Candidate;
import com.valmenex.terminal.completion.CompletionManager;
import com.valmenex.terminal.completion.CompletionSearcher;
import com.valmenex.terminal.completion.CompletionSnapshot;
import com.valmenex.terminal.emulator.TerminalEmulator;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.view.TerminalView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.Collections;
import java.util.List;

/**
 * The terminal screen: a page per open terminal session, with the tabs panel above and the
 * command suggestions below. It closes when the last session does.
 */
public class TerminalActivity extends AppCompatActivity {
    /**
     * Intent extra naming the session to select; when absent it reads as -1, which keeps the
     * current page.
     */
    public static final String EXTRA_SESSION_ID = "session_id";

    /**
     * One instance for the activity's whole life, which the adapter and tabs panel are given;
     * showSessions refills it in place.
     */
    private final TerminalSessions sessions = new TerminalSessions();
    private ScrollableViewPager pager;
    private TerminalTabsPanel tabsPanel;
    private final PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return sessions.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A view kept from an earlier rebuild may still be attached to the pager, and a view
            // can have only one parent, so it is detached before being added.
            View view = sessions.getTerminal(position).getTerminalView();
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged recreate every page, since showSessions can
            // reorder or remove sessions while positions stay the same.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return sessions.getTitle(position);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terminal);
        // The command list is read here, once per activity creation, before any view can ask for
        // completions.
        CompletionSearcher.getInstance().setMainSource(new CommandDictionary(this));
        pager = (ScrollableViewPager) findViewById(R.id.terminal_pager);
        pager.setAdapter(pagerAdapter);
        tabsPanel = new TerminalTabsPanel(this, findViewById(R.id.terminal_tabs_container),
                findViewById(R.id.terminal_quick_connect_panel));
        tabsPanel.setSessions(sessions);
        String scheme = App.getInstance().getPreferences().getString("color_scheme_settings",
                ColorSchemes.getDefaultSchemeName());
        // Only "Material Light" gives the tabs a light theme; every other scheme name gets
        // "Material Dark".
        tabsPanel.setTheme(scheme.equals("Material Light") ? scheme : "Material Dark");
        tabsPanel.attachScrollableViewPager(pager);
        tabsPanel.setQuickConnectListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(TerminalActivity.this, SshNavigationDrawerActivity.class));
            }
        });
        tabsPanel.getTabLayout().addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tabsPanel.refreshTabs();
                tabsPanel.updateVisibility();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                tabsPanel.showPanel();
            }
        });
        // Registered before the first showSessions and unregistered in onDestroy, so session
        // events reach this activity only while it exists.
        BusProvider.getInstance().register(this);
        showSessions(getIntent().getIntExtra(EXTRA_SESSION_ID, -1));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showSessions(intent.getIntExtra(EXTRA_SESSION_ID, -1));
    }

    @Override
    protected void onDestroy() {
        BusProvider.getInstance().unregister(this);
        super.onDestroy();
    }

    public TerminalSessions getSessions() {
        return sessions;
    }

    public TerminalTabsPanel getTabsPanel() {
        return tabsPanel;
    }

    /**
     * Rebuilds the pages from the open sessions, keeping each session's view, and selects the
     * given session (or the current page when it is not open).
     */
    private void showSessions(int selectedSessionId) {
        // getTerminal returns null for an empty list or an out-of-range page, so on the first run
        // there is no current session to keep.
        ActiveTerminal current = sessions.getTerminal(pager.getCurrentItem());
        if (selectedSessionId < 0 && current != null) {
            selectedSessionId = current.getSessionId();
        }
        // The old list is copied before clearing, so existing ActiveTerminals, with their views
        // and completion state, can be found again by session id.
        TerminalSessions previous = new TerminalSessions();
        for (int i = 0; i < sessions.size(); i++) {
            previous.add(sessions.getTerminal(i));
        }
        sessions.clear();
        // SessionManager's order becomes the tab order; ids whose session is already gone are
        // skipped.
        for (Integer id : SessionManager.getInstance().getTerminalSessionIds()) {
            final TerminalSession session = SessionManager.getInstance().getTerminalSession(id);
            if (session == null) {
                continue;
            }
            int known = previous.indexOf(id);
            // With sessions 3 and 5 open and 7 newly connected, 3 and 5 keep their views and 7
            // gets a new one.
            sessions.add(known >= 0 ? previous.getTerminal(known)
                    : new ActiveTerminal(id, SessionManager.getInstance().getActiveConnection(id), createView(session)));
        }
        // With nothing left to show, as after the last session closes, the activity ends.
        if (sessions.size() == 0) {
            finish();
            return;
        }
        pagerAdapter.notifyDataSetChanged();
        // An id not among the open sessions, such as -1, leaves the pager on its own current item.
        int position = sessions.indexOf(selectedSessionId);
        if (position >= 0) {
            pager.setCurrentItem(position, false);
            tabsPanel.selectTab(position);
        }
        tabsPanel.refreshTabs();
        tabsPanel.updateVisibility();
    }

    /**
     * The view of a session, with its own completion over its screen: typed chars and inserted
     * text are told to it before they are sent, and each screen update refreshes it.
     */
    private TerminalView createView(final TerminalSession session) {
        final TerminalView view = new TerminalView(this);
        final TerminalEmulator emulator = session.getEmulator();
        view.setEmulator(emulator);
        final CompletionManager completion = new CompletionManager();
        // The length of what was typed on the current line: a backspace takes a char back,
        // another control char starts a new line.
        final int[] typed = {0};
        completion.setScreen(emulator);
        completion.setInputLengthProvider(() -> typed[0]);
        completion.setListener(new CompletionManager.CompletionListener() {
            @Override
            public void onCleared() {
                showCompletion(view, null);
            }

            @Override
            public void onCompletion(CompletionSnapshot snapshot) {
                showCompletion(view, snapshot);
            }
        });
        // The refresh runs on the UI thread, whatever thread reports the screen update.
        view.setOnScreenUpdated(() -> runOnUiThread(completion::refresh));
        view.setInputSink(text -> {
            // The cursor is read before the text is written, so completion sees the position where
            // the text starts.
            Point cursor = emulator.getCursorPosition();
            // A single char goes in as a keystroke; longer text goes in as one insertion.
            if (text.length() == 1) {
                completion.onCharInput(text.charAt(0), cursor.x, cursor.y);
            } else {
                completion.onTextInsert(text.toCharArray(), cursor.x, cursor.y);
            }
            for (char c : text.toCharArray()) {
                // Typing "ls" gives 2, a backspace (0x7f) then gives 1 and never goes below 0, and
                // Enter, being a control char, resets the count to 0.
                typed[0] = c == 0x7f ? Math.max(0, typed[0] - 1) : Character.isISOControl(c) ? 0 : typed[0] + 1;
            }
            // Written last, after completion and the typed count have both been updated.
            session.write(text);
        });
        return view;
    }

    /**
     * One button per suggestion; a tap types the rest of it after the searched prefix.
     */
    private void showCompletion(final TerminalView view, CompletionSnapshot snapshot) {
        // The bar's children are a fixed set of buttons: suggestions beyond their number are not
        // shown, and spare buttons are hidden.
        ViewGroup bar = (ViewGroup) findViewById(R.id.completion_bar);
        List<Candidate> candidates = snapshot != null ? snapshot.getCandidates() : Collections.<Candidate>emptyList();
        bar.setVisibility(candidates.isEmpty() ? View.GONE : View.VISIBLE);
        for (int i = 0; i < bar.getChildCount(); i++) {
            final String text = i < candidates.size() ? candidates.get(i).toString() : "";
            // rest is what remains after the searched prefix, e.g. prefix "gi" with candidate "git
            // status" leaves "t status"; min keeps substring in range when the prefix is longer
            // than the text.
            final String rest = text.substring(Math.min(text.length(), snapshot != null ? snapshot.getPrefix().length() : 0));
            TextView button = (TextView) bar.getChildAt(i);
            button.setText(text);
            button.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
            // Each listener captures its own rest, so a tap passes that suggestion's remainder to
            // this view's sendText.
            button.setOnClickListener(v -> view.sendText(rest));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionConnected(SessionConnectedEvent event) {
        // Selects the page of the newly connected session.
        showSessions(event.connectionId);
    }

    /**
     * Queued, as the session is posted closed before it is removed from the open ones.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onSessionClosed(SessionClosedEvent event) {
        // -1 keeps the current page when its session is still open.
        showSessions(-1);
    }
}
