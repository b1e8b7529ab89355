/*
 * Drives the tab strip above the terminal sessions: it themes the TabLayout, gives each tab a
 * custom title view with a menu button on the selected tab, and opens a per-tab popup that clones,
 * recolors, renames or closes the session. Titles and terminals come from the TerminalSessions set
 * through setSessions. setTheme must run before refreshTabs or any menu click, since both call
 * equals on the stored theme. Visibility runs on a Handler: on tall portrait screens or tablets
 * the panel stays shown; elsewhere it fades out after two seconds. Opening a tab menu cancels that
 * timer, and dismissing the menu runs the check again.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.tabs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ListPopupWindow;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valmenex.terminal.colorscheme.ColorScheme;
import com.valmenex.terminal.colorscheme.ColorSchemes;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.view.TerminalView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.ssh.SshConnector;
import com.server.auditor.ssh.client.ssh.terminal.ActiveTerminal;
import com.server.auditor.ssh.client.ssh.terminal.SchemeAdapter;
import com.server.auditor.ssh.client.ssh.terminal.TerminalSessions;
import com.server.auditor.ssh.client.widget.ScrollableViewPager;

/**
 * Component that represents top tabs panel with terminal sessions info
 */
public class TerminalTabsPanel {

    private final Context context;

    private final View container;

    private final TextView quickConnectButton;

    private final TabLayout tabLayout;

    /**
     * Panel holding the quick connect control; isPanelVisible reports its visibility, not the
     * container's.
     */
    private View quickConnectPanel;

    /**
     * Source of titles and terminals by tab index; it must be set through setSessions before
     * refreshTabs or a menu click.
     */
    private TerminalSessions sessions;

    /**
     * The popup currently open, or null; it is reset to null on dismiss so the next click builds a
     * new one.
     */
    private ListPopupWindow tabMenu;

    /**
     * Null until setTheme runs; refreshTabs and the tab menu call equals on it, so setTheme has to
     * come first.
     */
    private String theme;

    /**
     * Created on the constructing thread and bound to that thread's Looper, so the panel must be
     * built on a thread that has one, such as the main thread.
     */
    private Handler handler = new Handler();

    /**
     * A single fade shared by every scheduled hide; its listener is replaced each time the hide
     * runs.
     */
    private AlphaAnimation fadeOutAnimation;

    /**
     * The latest hide posted to the handler, kept so it can be removed; it stays non-null after it
     * has run.
     */
    private Runnable hideRunnable;

    public TerminalTabsPanel(Context context, View container, View quickConnectPanel) {
        this.context = context;
        this.container = container;
        this.tabLayout = (TabLayout) container.findViewById(R.id.terminal_tab_layout);

        this.quickConnectButton = (TextView) container.findViewById(R.id.terminal_quick_connect);
        // The quick connect button is forced visible even when tabs are disabled; the container
        // and panel around it are hidden below instead.
        this.quickConnectButton.setVisibility(View.VISIBLE);
        this.quickConnectPanel = quickConnectPanel;

        // With tabs turned off in settings, both the tab container and the quick connect panel
        // start hidden, though showPanel can still make them visible later.
        if (!AppSettings.getInstance().isTerminalTabsEnabled()) {
            container.setVisibility(View.GONE);
            this.quickConnectPanel.setVisibility(View.GONE);
        }

        this.fadeOutAnimation = (AlphaAnimation) AnimationUtils.loadAnimation(
                context,
                R.anim.alpha_terminal_tab_out_animation
        );
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    public void setSessions(TerminalSessions sessions) {
        this.sessions = sessions;
    }

    public void refreshTabs() {
        if (this.tabLayout != null) {
            LayoutInflater inflater = LayoutInflater.from(tabLayout.getContext());
            // Child 0 of the TabLayout is taken as the strip of tab views, so child i is expected
            // to pair with getTabAt(i).
            ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
            if (tabStrip != null) {
                tabStrip.setPadding(0, 0, 0, 0);

                for (int i = 0; i < tabStrip.getChildCount(); i++) {
                    View tabView = tabStrip.getChildAt(i);
                    TabLayout.Tab tab = tabLayout.getTabAt(i);
                    if (tab != null && tabView != null) {
                        // if custom tab view already specified use them
                        View customView = tab.getCustomView();
                        // A custom view is inflated only the first time, so repeated refreshes
                        // rebind the same view.
                        if (customView == null) {
                            customView = inflater.inflate(
                                    R.layout.tab_indicator_custom,
                                    tabStrip,
                                    false
                            );
                        }
                        tab.setCustomView(customView);

                        // apply existed or created tab view
                        if (customView != null) {
                            ImageView image = (ImageView) customView.findViewById(R.id.image);
                            TextView textView = (TextView) customView.findViewById(R.id.title);
                            int drawable = R.drawable.ic_more_vertical_white;

                            if (theme.equals("Material Light")) {
                                drawable = R.drawable.ic_more_vertical_navy;
                                textView.setTextColor(ContextCompat.getColor(
                                        context,
                                        R.color.additional_keyboard_btn_text_color_light)
                                );
                            } else {
                                textView.setTextColor(ContextCompat.getColor(
                                        context,
                                        android.R.color.white)
                                );
                            }
                            // The title is read with the same index i, so sessions must list
                            // terminals in tab order.
                            textView.setText(sessions.getTitle(i));

                            // show menu btn only for selected tab
                            if (tab.isSelected()) {
                                image.setVisibility(View.VISIBLE);
                                image.setImageResource(drawable);
                                image.setOnClickListener(createTabMenuListener(i, image));
                            } else {
                                image.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        }
    }

    private View.OnClickListener createTabMenuListener(final int position, final View anchor) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops any pending auto-hide so the panel stays up while the menu is open; the
                // dismiss listener below runs updateVisibility again.
                cancelHide();

                final ActiveTerminal terminal = sessions.getTerminal(position);
                // With no terminal at this index, the click does nothing.
                if (terminal == null) {
                    return;
                }
                // The menu's items act on this session id, read when the menu opens, not on the
                // tab position.
                final int sessionId = terminal.getSessionId();

                // A second click on the button while the menu is showing just closes it, so the
                // button acts as a toggle.
                if (tabMenu != null && tabMenu.isShowing()) {
                    tabMenu.dismiss();
                } else {
                    tabMenu = new ListPopupWindow(context);
                    // Modal, so a touch outside closes the menu instead of reaching the tabs.
                    tabMenu.setModal(true);

                    TabMenuAdapter adapter = new TabMenuAdapter(
                            context,
                            theme,
                            new TabMenuAdapter.OnMenuItemClickListener() {
                                @Override
                                public void onMenuItemClick(int idx) {
                                    tabMenu.dismiss();
                                    // Looked up by id when an item is picked, so it can be null if
                                    // the session has ended; only the color scheme case uses it,
                                    // and that case runs only while current is at least 0.
                                    TerminalSession terminalSession = SessionManager.getInstance().getTerminalSession(sessionId);
                                    // The tab's position now: tabs may have closed while the menu
                                    // was open. -1 once this tab's own session is gone.
                                    int current = sessions.indexOf(sessionId);
                                    switch (idx) {
                                        case 0: {
                                            // Cloning uses the terminal captured at click time, so
                                            // it does not depend on the tab still existing; the
                                            // copied connection is handed to SshConnector.connect.
                                            Connection connectionClone = terminal.getConnection().cloneConnection();
                                            SshConnector.connect(
                                                    context,
                                                    connectionClone
                                            );
                                            break;
                                        }
                                        case 1: {
                                            if (current >= 0) {
                                                showColorSchemeDialog(terminalSession, current);
                                            }
                                            break;
                                        }
                                        case 2: {
                                            if (current >= 0) {
                                                showRenameDialog(current);
                                            }
                                            break;
                                        }
                                        case 3: {
                                            // Closing goes by session id, so the right session
                                            // closes even if tab positions have shifted.
                                            SessionManager.getInstance().closeTerminalSessionById(
                                                    sessionId,
                                                    true
                                            );
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                            }
                    );
                    // Anchored to the tab's menu icon, with the width taken from a dimension
                    // resource rather than measured from the content.
                    tabMenu.setAnchorView(anchor);
                    tabMenu.setContentWidth(
                            (int) context.getResources().getDimension(R.dimen.tab_context_menu_width)
                    );
                    tabMenu.setAdapter(adapter);
                    tabMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            // Runs the screen check again on dismiss, so the auto-hide cancelled
                            // when the menu opened is scheduled again where it applies.
                            updateVisibility();
                            tabMenu = null;
                        }
                    });
                    tabMenu.show();
                }
            }
        };
    }

    private void showRenameDialog(final int position) {
        // position must index a live terminal; the menu passes the current index from indexOf
        // after checking that it is at least 0.
        final Connection connection = sessions
                .getTerminal(position)
                .getConnection();

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.change_page_title_menu_item);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.change_page_title_dialog, null);
        final EditText editText = (EditText) view.findViewById(R.id.text);
        // append leaves the cursor after the current title, and select-all on focus lets typing
        // replace the whole title.
        editText.append(sessions.getTitle(position));
        editText.setSelectAllOnFocus(true);
        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                di.dismiss();
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                // The new alias is written to the connection; then SessionManager.removeSession is
                // called with the connection id cast to int, and refreshTabs reads every title
                // again.
                String name = editText.getText().toString();

                connection.setAlias(name);

                SessionManager.getInstance().removeSession((int) connection.getId());
                refreshTabs();
            }
        });
        AlertDialog dialog = builder.create();
        // Asks for the soft keyboard to show as soon as the dialog opens.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        );
        dialog.show();
    }

    private void showColorSchemeDialog(final TerminalSession session, final int position) {
        final Connection connection = sessions
                .getTerminal(position)
                .getConnection();

        final TerminalView terminalView = sessions.getTerminal(position).getTerminalView();

        // The scheme active when the dialog opens; Reset returns to it, and Reset is enabled only
        // when the current pick differs from it.
        final String colorScheme = connection.getColorScheme();
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.chooseColorScheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.color_scheme_choose_dialog, null);
        final GridView gridView = (GridView) view.findViewById(R.id.scheme_grid_view);
        // The initial highlight is this scheme's index in SCHEME_NAMES, which indexOf gives as -1
        // if the name is not listed.
        final SchemeAdapter adapter = new SchemeAdapter(
                context,
                ColorSchemes.SCHEME_NAMES.indexOf(colorScheme)
        );
        gridView.setAdapter(adapter);
        builder.setView(view);
        // The negative button is labelled OK and only cancels, because every pick has already been
        // applied and there is nothing left to commit.
        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                di.cancel();
            }
        });
        // The neutral listener is null here and set in onShow instead: a builder button closes the
        // dialog when pressed, while a listener set on the shown button leaves it open.
        builder.setNeutralButton(R.string.reset, null);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                final Button button = ((AlertDialog) di).getButton(AlertDialog.BUTTON_NEUTRAL);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reset restores the original scheme the same way a tap applies one, then
                        // disables itself.
                        adapter.setSelectedPosition(ColorSchemes.SCHEME_NAMES.indexOf(colorScheme));
                        connection.setColorScheme(colorScheme);
                        ColorScheme scheme = ColorSchemes.getScheme(connection.getColorScheme());
                        session.getEmulator().applyColorScheme(scheme);
                        terminalView.postInvalidate();
                        adapter.notifyDataSetChanged();
                        button.setEnabled(false);
                    }
                });
                // Reset starts disabled because nothing has changed yet.
                button.setEnabled(false);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // Each tap writes the scheme name to the connection, applies it to the
                        // emulator and repaints through postInvalidate. For example, if the dialog
                        // opened on the scheme at index 3, tapping index 5 enables Reset and
                        // tapping index 3 again disables it.
                        adapter.setSelectedPosition(position);
                        connection.setColorScheme(ColorSchemes.SCHEME_NAMES.get(position));
                        ColorScheme scheme = ColorSchemes.getScheme(connection.getColorScheme());
                        session.getEmulator().applyColorScheme(scheme);
                        terminalView.postInvalidate();
                        adapter.notifyDataSetChanged();
                        button.setEnabled(!ColorSchemes.SCHEME_NAMES.get(position).equals(colorScheme));
                    }
                });
            }
        });
        dialog.show();
    }

    public void attachViewPager(ViewPager pager) {
        // Exceptions from setupWithViewPager are caught and printed here, leaving the tabs
        // unbound; the scrollable variant below lets them propagate.
        try {
            this.tabLayout.setupWithViewPager(pager);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public void attachScrollableViewPager(ScrollableViewPager pager){
        this.tabLayout.setupWithViewPager(pager);
    }

    public void setTheme(String theme) {
        // Dark values are the defaults, and only "Material Light" switches all four to light ones.
        // The quick connect icon is the inverse of the theme: a light icon on the dark background
        // and a dark icon on the light one.
        int drawable;
        int backgroundColor = ContextCompat.getColor(
                context,
                R.color.additional_keyboard_background_color_dark
        );
        int defaultTabTextColor = ContextCompat.getColor(
                context,
                R.color.terminal_tabs_text_color_dark_style
        );
        int selectedTabTextColor = ContextCompat.getColor(
                context,
                R.color.terminal_tabs_selected_text_color_dark_style
        );

        drawable = R.drawable.ic_quickconnect_light;

        if (theme.equals("Material Light")) {
            backgroundColor = ContextCompat.getColor(
                    context,
                    R.color.additional_keyboard_background_color_light
            );
            defaultTabTextColor = ContextCompat.getColor(
                    context,
                    R.color.terminal_tabs_text_color_light_style
            );
            selectedTabTextColor = ContextCompat.getColor(
                    context,
                    R.color.terminal_tabs_selected_text_color_light_style
            );

            drawable = R.drawable.ic_quickconnect_dark;
        }

        // Stored before anything is drawn, so refreshTabs and new menus read the new theme;
        // existing tab title views keep their old colors until refreshTabs runs.
        this.theme = theme;

        container.setBackgroundColor(backgroundColor);
        tabLayout.setTabTextColors(defaultTabTextColor, selectedTabTextColor);
        tabLayout.setSelectedTabIndicatorColor(selectedTabTextColor);

        setQuickConnectIcon(quickConnectButton, drawable);
    }

    public void selectTab(final int position){
        // getTabAt returns null for an index outside the tabs, so position must be in range.
        tabLayout.getTabAt(position).select();
    }

    public void setPanelVisibility(int visibility) {
        // A running fade has its listener removed before it is cleared, so its end callback cannot
        // set the container to GONE after the visibility chosen here.
        if (container.getAnimation() != null) {
            container.getAnimation().setAnimationListener(null);
            container.clearAnimation();
        }

        container.setVisibility(visibility);
        // Hiding the panel also hides quick connect, while showing it leaves quick connect as it
        // was.
        if (visibility == View.GONE) {
            quickConnectPanel.setVisibility(View.GONE);
        }
    }

    public boolean isPanelVisible() {
        // Reports the quick connect panel, so it returns false during scheduleHide's wait even
        // though the tab container is showing.
        return quickConnectPanel.getVisibility() == View.VISIBLE;
    }

    public void updateVisibility() {
        // The context must be an Activity for this cast to work.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // The panel stays shown in portrait when the window height in pixels is at least the
        // nexus5_measure_height_value dimension, or on any device flagged isTablet; otherwise the
        // tabs show briefly and fade. For example, a phone turned to landscape takes the
        // scheduleHide branch.
        if ((context
                .getResources()
                .getConfiguration()
                .orientation == Configuration.ORIENTATION_PORTRAIT &&
                size.y >= context.getResources().getDimension(R.dimen.nexus5_measure_height_value)) ||
                context
                        .getResources()
                        .getBoolean(R.bool.isTablet)) {
            showPanel();
        } else {
            scheduleHide();
        }
    }

    public void showPanel() {
        // The cancel comes before the visibility changes, so both views end up visible whatever
        // the cancelled fade did.
        cancelHide();
        container.setVisibility(View.VISIBLE);
        quickConnectPanel.setVisibility(View.VISIBLE);
    }

    public void cancelHide() {
        // hideRunnable is not reset to null, so later calls remove it again, which has no effect
        // once it is gone.
        if (hideRunnable != null) {
            handler.removeCallbacks(hideRunnable);
            fadeOutAnimation.cancel();
        }
    }

    public void scheduleHide() {
        // The tab container shows at once, while quick connect stays hidden for the whole wait and
        // afterwards.
        container.setVisibility(View.VISIBLE);
        quickConnectPanel.setVisibility(View.GONE);

        // Any earlier timer is removed, so only the latest call hides the panel, 2000 milliseconds
        // after that call.
        if (hideRunnable != null) {
            handler.removeCallbacks(hideRunnable);
        }

        hideRunnable = new Runnable() {
            @Override
            public void run() {
                // The listener is attached when the fade starts rather than when it is scheduled,
                // because setPanelVisibility removes it from a running animation.
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        container.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                container.startAnimation(fadeOutAnimation);
            }
        };

        handler.postDelayed(hideRunnable, 2000);
    }

    public void setQuickConnectListener(View.OnClickListener listener) {
        quickConnectButton.setOnClickListener(listener);
    }

    private void setQuickConnectIcon(TextView textView, @DrawableRes int drawableId) {
        ImageSpan imageSpan = new ImageSpan(context, drawableId);
        // The ImageSpan needs one character to cover; the span over [0, 1) replaces it, so only
        // the drawable is drawn.
        SpannableStringBuilder ssb = new SpannableStringBuilder("g");
        ssb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(ssb, TextView.BufferType.SPANNABLE);
    }
}
