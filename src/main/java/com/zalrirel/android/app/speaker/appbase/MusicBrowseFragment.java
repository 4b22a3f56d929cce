/*
 * Browses a media tree served by ServiceMusic2 for the current device, and from the list either
 * starts playback or opens a deeper level. onActivityCreated builds the adapter and a
 * MediaBrowserCompat for the media id in the arguments, and onDeviceConnected connects it.
 * onConnected then subscribes to that id and attaches a MediaControllerCompat to the activity.
 * Loaded children replace the adapter contents, and a click either plays the item and opens
 * MusicPlayFragment or pushes another MusicBrowseFragment for the child's id. onStop disconnects
 * the browser, and an update with value 5 for this device pops the screen.
 */
package com.zalrirel.android.app.speaker.appbase;

import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.media.MediaMetadata;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrirel.android.lib.bluetooth.device.BluetoothDevice2;
import com.zalrirel.android.app.base.app.DeviceConnectLegacyFragment;
import com.zalrirel.android.app.base.service.music2.ServiceMusic2;
import com.zalrirel.android.util.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class MusicBrowseFragment extends DeviceConnectLegacyFragment implements
		View.OnClickListener {

	private BrowseAdapter adapter;
	/**
	 * Parent id subscribed to in onConnected; it is read once from the key.media.id argument and
	 * is null when that argument is absent.
	 */
	private String mediaId;
	private MediaBrowserCompat mediaBrowser;
	/**
	 * Each load clears the adapter before adding, so a reload after reconnecting shows only the
	 * latest children instead of appending.
	 */
	private MediaBrowserCompat.SubscriptionCallback subscriptionCallback = new MediaBrowserCompat.SubscriptionCallback() {

		@Override
		public void onError(String id) {
			AppLogger.error(getLogTag(), "onError(" + id + ")");
		}

		@Override
		public void onChildrenLoaded(String parentId,
				List<MediaBrowserCompat.MediaItem> children) {
			adapter.clear();
			adapter.notifyDataSetInvalidated();
			for (MediaBrowserCompat.MediaItem child : children)
				adapter.add(child);
			adapter.notifyDataSetChanged();
		}
	};
	private MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {

		// connected to the music service
		@Override
		public void onConnected() {
			AppLogger.debug(getLogTag(), "onConnected: session token "
					+ mediaBrowser.getSessionToken());
			mediaBrowser.subscribe(mediaId,
					subscriptionCallback);

			// The controller is stored on the activity, where onListItemClick looks it up; a
			// RemoteException leaves none set, so playable items then fall through to the
			// browsable check.
			try {
				MediaControllerCompat mediaController = new MediaControllerCompat(
						getActivity(), mediaBrowser.getSessionToken());
				MediaControllerCompat.setMediaController(getActivity(),
						mediaController);
			} catch (RemoteException e) {
				AppLogger.debugError(getLogTag(), e.getMessage(),
						e);
			}
		}

		// connection suspended
		@Override
		public void onConnectionSuspended() {
			AppLogger.debug(getLogTag(), "onConnectionSuspended()");
			// With no controller on the activity, onListItemClick skips playback until onConnected
			// runs again.
			MediaControllerCompat.setMediaController(getActivity(),
					null);
		}

		// connection failed
		@Override
		public void onConnectionFailed() {
			AppLogger.debug(getLogTag(), "onConnectionFailed()");
		}
	};

	@Override
	protected String getLogTag() {
		return "FragmentMusicBrowse";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_list, container, false);

		root.findViewById(R.id.action_bar_back)
				.setOnClickListener(this);

		((TextView) root.findViewById(R.id.actoin_bar_title)).setText(getArguments()
				.getString("key.title"));

		return root;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		AppLogger.debug(getLogTag(), "onListItemClick(..., " + id + ")");

		// Positions follow the order in which onChildrenLoaded added the children.
		MediaBrowserCompat.MediaItem item = adapter.getItem(position);

		// Items passing isPlayable() start through the controller, when one is set, and open the player, items
		// passing isBrowsable() open a nested browse screen, and any other item does nothing.
		if (item.isPlayable() && MediaControllerCompat.getMediaController(getActivity()) != null) {

			MediaControllerCompat
					.getMediaController(getActivity()).getTransportControls().playFromMediaId(
							item.getMediaId(), null);
			openPlayer();
		} else if (item.isBrowsable()) {
			openBrowseFragment(item.getMediaId());
		}
	}

	private void openPlayer() {
		MusicPlayFragment fragment = new MusicPlayFragment();
		Bundle args = new Bundle();
		// Only the device address is handed to MusicPlayFragment; playback itself was already
		// started through the controller.
		args.putString("key.device.address", device.getAddress());
		fragment.setArguments(args);
		getParentFragmentManager().beginTransaction()
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
				.replace(R.id.activity_main_container, fragment,
						"FragmentMusicPlay")
				.addToBackStack("FragmentMusicPlay").commit();
	}

	private void openBrowseFragment(String mediaId) {
		MusicBrowseFragment fragment = new MusicBrowseFragment();
		Bundle args = new Bundle();
		args.putString("key.device.address", device.getAddress());
		// The nested screen keeps this device and is titled with the songs string; its unnamed
		// back stack entry lets Back leave one level at a time.
		args.putString("key.title",
				getString(R.string.songs));
		args.putString("key.media.id", mediaId);
		fragment.setArguments(args);
		getParentFragmentManager().beginTransaction()
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
				.replace(R.id.activity_main_container, fragment,
						"FragmentMusicBrowse")
				.addToBackStack(null).commit();
	}

	/**
	 * convertView is ignored and each row is inflated fresh, because the layout differs from item
	 * to item.
	 */
	private class BrowseAdapter extends ArrayAdapter<MediaBrowserCompat.MediaItem> {

		public BrowseAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_1,
					new ArrayList<MediaBrowserCompat.MediaItem>());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MediaBrowserCompat.MediaItem item = getItem(position);
			int itemLayout;
			// Playable items use the three-line layout for title, artist and album, while
			// browsable ids starting with "__BY_ALBUM__" use two lines for title and artist, and
			// "__BY_ARTIST__" ids use one line for the title.
			if (item.isPlayable()) {
				itemLayout = R.layout.simple_list_item_3;
			} else if (item.isBrowsable()) {
				if (item.getMediaId().startsWith("__BY_ARTIST__")) {
					itemLayout = android.R.layout.simple_list_item_1;
				} else if (item.getMediaId().startsWith(
						"__BY_ALBUM__")) {
					itemLayout = R.layout.simple_list_item_2;
				} else {
					itemLayout = android.R.layout.simple_list_item_1;
				}
			} else {
				itemLayout = android.R.layout.simple_list_item_1;
			}
			LayoutInflater inflater = LayoutInflater.from(getContext());
			View view = inflater.inflate(itemLayout, parent, false);

			if (item.isPlayable()) {
				TextView text1 = view.findViewById(R.id.text1);
				TextView text2 = view.findViewById(R.id.text2);
				TextView text3 = view.findViewById(R.id.text3);
				text1.setText(item.getDescription().getTitle());
				// Artist and album are read from the description extras under the MediaMetadata
				// keys.
				text2.setText(item.getDescription().getExtras()
						.getString(MediaMetadata.METADATA_KEY_ARTIST));
				text3.setText(item.getDescription().getExtras()
						.getString(MediaMetadata.METADATA_KEY_ALBUM));
			} else if (item.isBrowsable()) {
				if (item.getMediaId()
						.startsWith("__BY_ARTIST__")) {
					TextView text = (TextView) view
							.findViewById(android.R.id.text1);
					text.setText(item.getDescription().getTitle());
				} else if (item.getMediaId().startsWith(
						"__BY_ALBUM__")) {
					TextView text1 = view.findViewById(R.id.text1);
					TextView text2 = view.findViewById(R.id.text2);
					text1.setText(item.getDescription().getTitle());
					text2.setText(item.getDescription().getExtras()
							.getString(MediaMetadata.METADATA_KEY_ARTIST));
				}
			}

			return view;
		}
	}

	@Override
	protected void onDeviceConnected() {
		AppLogger.debug(getLogTag(), "onStartInternal()");
		// The browser connects only once the device hook fires, not in onStart; onStop undoes it.
		mediaBrowser.connect();
	}

	@Override
	public void onUpdate(BluetoothDevice2 eventDevice,
			int updateEventType, Object param) {
		// Compared by reference, so only events for this fragment's own device object are handled.
		if (eventDevice != device)
			return;

		switch (updateEventType) {
		case 10000:
			// Of the 10000 updates, only value 5 acts, by leaving this screen; any other value or
			// event type is ignored.
			switch ((Integer) param) {
			case 5:
				// go back to the previous screen
				getParentFragmentManager().popBackStack();
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new BrowseAdapter(getContext());
		setListAdapter(adapter);
		mediaId = getArguments().getString(
				"key.media.id", null);

		// Built here but not connected until onDeviceConnected, and it passes no root hints.
		mediaBrowser = new MediaBrowserCompat(getContext(), new ComponentName(
				getContext(), ServiceMusic2.class),
				connectionCallback, null);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Counterpart of mediaBrowser.connect() in onDeviceConnected.
		mediaBrowser.disconnect();
	}

	@Override
	public void onClick(View v) {
		// Back pops one level, and the settings id is passed on to the target fragment, which is
		// cast to View.OnClickListener.
		if (v.getId() == R.id.action_bar_back)
			getParentFragmentManager().popBackStack();
		else if (v.getId() == R.id.action_bar_setting)
			((View.OnClickListener) getTargetFragment()).onClick(v);
	}

	/**
	 * Device removals need no handling on this screen.
	 */
	@Override
	public void onDeviceRemoved(BluetoothDevice2 device) {

	}

	@Override
	public void onDeviceAdded(BluetoothDevice2 device) {
		// do nothing
	}
}
