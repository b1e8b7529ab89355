/*
 * Shows one connection-history entry and lets the user reconnect, save it as a host, or delete it.
 * The entry arrives as a parcelable UsedHost in the fragment arguments, together with a
 * ResultReceiver that addToHost signals. bindViews fills the layout from any Connection: first the
 * one in the arguments, later the active connection from SessionManager. Reconnecting spins an
 * action-view button and disables the other menu items. Events delivered through BusProvider
 * between onStart and onStop re-bind the views for the stored connectionId, and restore the button
 * once the status is no longer connecting.
 */
package com.server.auditor.ssh.client.fragments.history;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.os.ResultReceiver;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.interfaces.HistoryEventsListener;
import com.server.auditor.ssh.client.fragments.LoadingStateEvent;
import com.server.auditor.ssh.client.fragments.base.ConnectionBaseFragment;
import com.server.auditor.ssh.client.utils.BusProvider;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.events.SessionConnectedEvent;
import com.server.auditor.ssh.client.ssh.SshConnectListener;
import com.server.auditor.ssh.client.ssh.SshConnector;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;

public class HistoryDetailsFragment extends ConnectionBaseFragment implements HistoryEventsListener {
    /**
     * Starts as the history entry's id and becomes the local session id returned by a reconnect;
     * it is -1 when no host was passed. Both bus handlers look up the active connection by this
     * value.
     */
    private long connectionId;

    private TextView titleText;
    private TextView statusText;
    private TextView errorText;
    private View errorsLayout;
    /**
     * Action view of the reconnect menu item; it stays null until onCreateOptionsMenu runs, which
     * is why resetReconnectButton and onStop check it.
     */
    private ImageView reconnectButton;
    private MenuItem addToHostItem;
    private MenuItem deleteItem;
    /**
     * Loaded once in onCreate and shared by every reconnect click; it keeps repeating until
     * resetReconnectButton or onStop clears it.
     */
    private Animation reconnectAnimation;

    /**
     * The same argument keys are read back by getUsedHost() and addToHost(), so they must stay in sync
     * with attachArguments.
     */
    public static Fragment newInstance(UsedHost host, final ResultReceiver receiver) {
        return attachArguments(new HistoryDetailsFragment(), host, receiver);
    }

    /**
     * Shared with LocalHistoryFragment, so both fragments store the host and the receiver under
     * the same two keys.
     */
    protected static Fragment attachArguments(Fragment fragment, UsedHost host, final ResultReceiver receiver) {
        Bundle args = new Bundle();
        args.putParcelable("connection_bundle", host);
        args.putParcelable("result_receiver_bundle", receiver);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reconnectAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_reconnect);
        // INFINITE keeps the icon spinning for as long as the session is connecting, instead of
        // stopping after one turn.
        reconnectAnimation.setRepeatCount(Animation.INFINITE);
        setHasOptionsMenu(true);
    }

    /**
     * A missing host leaves the views as inflated and stores connection id -1, which
     * onSessionConnected treats as "match nothing" (session ids start at 0).
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.history_details_fragment, container, false);
        UsedHost usedHost = getArguments().getParcelable("connection_bundle");
        if (usedHost != null) {
            bindViews(view, usedHost);
            setConnectionId(usedHost.getId());
        } else {
            setConnectionId(-1);
        }

        // Posts a loading-off event when the view is built; onDestroyView posts the matching
        // loading-on event, so each view gets one of each.
        BusProvider.getInstance().post(new LoadingStateEvent(false));

        return wrapContentView(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BusProvider.getInstance().post(new LoadingStateEvent(true));
    }

    @Override
    public int getTitleRes() {
        return R.string.connect_to;
    }

    @Override
    public int getSubtitleRes() {
        return 0;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.connection_editor_menu, menu);
        // Must follow inflate, because initMenuItems finds the items by id in the menu just
        // filled. It also caches addToHostItem and deleteItem, which the reconnect listener later
        // toggles.
        initMenuItems(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void initMenuItems(Menu menu) {
        MenuItem item = menu.findItem(R.id.reconnect);
        addToHostItem = menu.findItem(R.id.add_to_host);
        deleteItem = menu.findItem(R.id.delete);

        // Once an action view is set, taps reach the ImageView's listener below rather than
        // onOptionsItemSelected, so reconnect has no case in that switch.
        MenuItemCompat.setActionView(item, R.layout.reconnect_image_view);
        reconnectButton = (ImageView) MenuItemCompat.getActionView(item);
        if (reconnectButton != null) {
            // Copies the item's icon onto the custom view so it looks like the menu entry it
            // replaces.
            reconnectButton.setImageDrawable(item.getIcon());
            reconnectButton.setOnClickListener(createReconnectClickListener());
        }
    }

    @NonNull
    private View.OnClickListener createReconnectClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(reconnectAnimation);
                // Removing the listener and disabling add and delete blocks a second reconnect, or
                // a change to the entry, while one is in flight. resetReconnectButton undoes these
                // three steps and stops the animation.
                reconnectButton.setOnClickListener(null);
                addToHostItem.setEnabled(false);
                deleteItem.setEnabled(false);
                reconnect();
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        // Both handled items return true and consume the click, even when there is no host to act
        // on; other ids go to the base class.
        switch (item.getItemId()) {
            case R.id.add_to_host:
                result = addToHost();
                break;
            case R.id.delete:
                result = deleteHost();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Because registering happens here and unregistering in onStop, the @Subscribe handlers
        // only run while the fragment is started.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onStop() {
        BusProvider.getInstance().unregister(this);
        if (reconnectButton != null) {
            // Stops the spin when the screen leaves the foreground; the listener and menu items
            // stay as they are until a later status event resets them.
            reconnectButton.clearAnimation();
        }
        super.onStop();
    }

    protected void bindViews(View view, Connection usedHost) {
        setTitleText((TextView) view.findViewById(R.id.connection_alias));
        TextView addressView = (TextView) view.findViewById(R.id.host_address);
        TextView portView = (TextView) view.findViewById(R.id.host_port);
        TextView userNameView = (TextView) view.findViewById(R.id.username);
        TextView passwordView = (TextView) view.findViewById(R.id.password);
        TextView dateView = (TextView) view.findViewById(R.id.relative_connection_date);
        TextView timeView = (TextView) view.findViewById(R.id.connection_time);
        setStatusText((TextView) view.findViewById(R.id.connection_status));
        setErrorText((TextView) view.findViewById(R.id.connection_errors));
        setErrorsLayout(view.findViewById(R.id.connection_errors_layout));
        View userNameLayout = view.findViewById(R.id.username_layout);
        View passwordLayout = view.findViewById(R.id.password_layout);
        // Only ssh and telnet connections get remote properties here. For any other type this
        // stays null, and the port, user and password rows are left untouched.
        ConnectionRemoteProperties connectionProperties = null;
        if (usedHost.getType().equals(ConnectionType.ssh)) {
            connectionProperties = usedHost.getSshProperties();
        } else if (usedHost.getType().equals(ConnectionType.telnet)) {
            connectionProperties = usedHost.getTelnetProperties();
        }

        // The bundle supplies the formatted title, relative date and time under the keys that
        // HistoryUtils.buildHistoryBundle writes.
        Bundle bundle = HistoryUtils.buildHistoryBundle(getActivity(), usedHost);

        bindProtocolType(usedHost, view);
        if (getTitleText() != null) {
            getTitleText().setText(bundle.getCharSequence("history_item_title", ""));
        }

        if (addressView != null) {
            addressView.setText(usedHost.getHost());
        }
        // The port row is filled only when a port is explicitly stored, even though the text comes
        // from getPortOrDefaultValue.
        if (portView != null && connectionProperties != null && connectionProperties.getPort() != null) {
            portView.setText(String.valueOf(connectionProperties.getPortOrDefaultValue()));
        }
        if (dateView != null) {
            dateView.setText(bundle.getString("relative_date", ""));
        }
        if (timeView != null) {
            timeView.setText(bundle.getString("history_time", ""));
        }

        // The user and password rows change visibility only when an identity is present; otherwise
        // they keep whatever visibility the layout or an earlier bind gave them.
        if (userNameView != null && passwordView != null &&
                connectionProperties != null && connectionProperties.getIdentity() != null) {
            if (!TextUtils.isEmpty(connectionProperties.getUser())) {
                userNameLayout.setVisibility(View.VISIBLE);
                userNameView.setText(connectionProperties.getUser());
            } else {
                userNameLayout.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(connectionProperties.getPassword())) {
                // The regex .? matches each character and then the empty string at the end, so
                // every character becomes a bullet plus one more: "abc" shows four bullets.
                passwordView.setText(connectionProperties.getPassword().replaceAll(".?", "\u2022"));
                passwordLayout.setVisibility(View.VISIBLE);
            } else {
                passwordLayout.setVisibility(View.GONE);
            }
        }

        // Runs on every bind, so a rebind from a session event also refreshes the status and error
        // rows.
        setStatus(usedHost.getConnectionStatus(), usedHost.getErrorMessage());
    }

    protected void bindProtocolType(Connection usedHost, View view) {
        TextView protocolTypeView = (TextView) view.findViewById(R.id.protocol_type);
        // ssh, telnet and local print the enum's text; any other type hides the whole protocol
        // row.
        switch (usedHost.getType()) {
            case ssh:
            case telnet:
            case local:
                protocolTypeView.setText(usedHost.getType().toString());
                break;
            default:
                view.findViewById(R.id.protocol_type_layout).setVisibility(View.GONE);
        }
    }

    protected void setStatus(ConnectionStatus status, String errorMessage) {
        // Does nothing until bindViews has set all three views.
        if (getStatusText() != null && getErrorsLayout() != null && getErrorText() != null) {
            // Constants such as failed are lower case, so capitalize turns failed into Failed for
            // display.
            getStatusText().setText(StringUtils.capitalize(status.name()));
            // Only a failed status shows the error block. Any other status hides it and clears the
            // old message, so a stale error does not reappear.
            if (status == ConnectionStatus.failed) {
                getErrorsLayout().setVisibility(View.VISIBLE);
                getErrorText().setText(errorMessage);
            } else {
                getErrorsLayout().setVisibility(View.GONE);
                getErrorText().setText(null);
            }
        }
    }

    protected void reconnect() {
        final UsedHost connection = getUsedHost();
        // Reconnects using the entry from the arguments; nothing happens when the arguments hold
        // no host.
        if (connection != null) {
            SshConnector.connect(getActivity(), connection, new SshConnectListener() {
                @Override
                public void onConnected(int localConnectionId) {
                    // The screen may have been left (Back) while the session connected.
                    if (HistoryDetailsFragment.this.getView() == null) {
                        return;
                    }
                    // Re-binds from the session's own Connection and switches connectionId to the
                    // local session id, so later SessionConnectedEvent and HistoryUpdatedEvent
                    // posts for that session match this screen.
                    HistoryDetailsFragment.this.bindViews(HistoryDetailsFragment.this.getView(),
                            SessionManager.getInstance().getActiveConnection(localConnectionId));
                    HistoryDetailsFragment.this.setConnectionId(localConnectionId);
                }
            });
        }
    }

    protected boolean addToHost() {
        UsedHost usedHost = getUsedHost();
        if (usedHost != null) {
            final ResultReceiver resultReceiver =
                    getArguments().getParcelable("result_receiver_bundle");
            if (resultReceiver != null) {
                // Signals the receiver with code 0 and no data; the host itself is not put in the
                // result.
                resultReceiver.send(0, null);
            }
        } else {
            Toast.makeText(getActivity(), "Unable to create host", Toast.LENGTH_SHORT).show();
        }

        return true;
    }

    protected boolean deleteHost() {
        UsedHost usedHost = getUsedHost();
        if (usedHost != null) {
            // The title currently shown on screen becomes the confirmation message.
            HistoryUtils.showDeleteDialog(HistoryDetailsFragment.this, usedHost, getTitleText().getText().toString());
        }

        return true;
    }

    protected UsedHost getUsedHost() {
        // Always reads the entry from the arguments, never the session connection bound after a
        // reconnect.
        return getArguments().getParcelable("connection_bundle");
    }

    @Subscribe
    public void onSessionConnected(SessionConnectedEvent event) {
        // The >= 0 check keeps a fragment with no host from reacting, and only the session this
        // screen tracks is handled.
        if (getConnectionId() >= 0 && getConnectionId() == event.connectionId) {
            Connection updatedConnection = SessionManager.getInstance().getActiveConnection((int) getConnectionId());
            if (updatedConnection != null) {
                // While the session is still connecting the button keeps spinning; any other
                // status ends the reconnect UI before the views are re-bound.
                if (updatedConnection.getConnectionStatus() != ConnectionStatus.connecting) {
                    resetReconnectButton();
                }
                bindViews(getView(), updatedConnection);
            }
        }
    }

    private void resetReconnectButton() {
        if (reconnectButton != null) {
            reconnectButton.clearAnimation();
            reconnectButton.setOnClickListener(createReconnectClickListener());
            // addToHostItem and deleteItem were assigned in the same initMenuItems call as
            // reconnectButton, so the null check on the button comes after them.
            addToHostItem.setEnabled(true);
            deleteItem.setEnabled(true);
        }
    }

    @Subscribe
    public void onHistoryUpdated(HistoryUpdatedEvent event) {
        // Unlike onSessionConnected this has no id check: any history update re-reads the active
        // connection for the stored id.
        Connection updatedConnection = SessionManager.getInstance().getActiveConnection((int) getConnectionId());
        if (updatedConnection != null) {
            if (updatedConnection.getConnectionStatus() != ConnectionStatus.connecting) {
                resetReconnectButton();
            }
            bindViews(getView(), updatedConnection);
        } else {
            // When SessionManager returns no connection for the stored id, the screen leaves by
            // popping the back stack.
            final FragmentManager fragmentManager = this.getActivity().getSupportFragmentManager();
            fragmentManager.popBackStack();
        }
    }

    public long getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(long connectionId) {
        this.connectionId = connectionId;
    }

    public TextView getErrorText() {
        return errorText;
    }

    public void setErrorText(TextView errorText) {
        this.errorText = errorText;
    }

    public View getErrorsLayout() {
        return errorsLayout;
    }

    public void setErrorsLayout(View errorsLayout) {
        this.errorsLayout = errorsLayout;
    }

    public TextView getStatusText() {
        return statusText;
    }

    public void setStatusText(TextView statusText) {
        this.statusText = statusText;
    }

    public TextView getTitleText() {
        return titleText;
    }

    public void setTitleText(TextView titleText) {
        this.titleText = titleText;
    }
}
