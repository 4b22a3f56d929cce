/*
 * Shows the device manager's devices as a name-sorted list, with a connect switch on each row, and
 * opens a per-device screen from a row. onStart rebuilds the list, and after that onDeviceAdded,
 * onUpdate and onDeviceRemoved keep it in step. Only devices that isListed accepts get in. Turning
 * a switch on records connectingDevice, shows a cancelable dialog and calls connect. The dialog
 * closes once that device reports any value but 2, or when it is cancelled through
 * onActivityResult, and the last opened address is kept in LastDevicePrefs for reopening on first
 * launch.
 */
package com.zalrirel.android.app.speaker.appbase;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import com.zalrirel.android.lib.bluetooth.device.BluetoothDevice2;
import com.zalrirel.android.app.base.app.BaseFragment;
import com.zalrirel.android.app.base.app.CancelDialogFragment;
import com.zalrirel.android.util.AppLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DeviceListFragment extends BaseFragment implements
		View.OnClickListener, View.OnLongClickListener,
		CompoundButton.OnCheckedChangeListener, PopupMenu.OnMenuItemClickListener {

	/**
	 * Backing list for DeviceAdapter, with no duplicates; every addition goes through addDevice
	 * and is followed by refreshList, which re-sorts by name.
	 */
	private List<BluetoothDevice2> devices = new ArrayList<BluetoothDevice2>();
	/**
	 * Set before showConnectingDialog builds the dialog, so it is non-null whenever
	 * connectingDialog is, which onStart and onActivityResult rely on.
	 */
	private BluetoothDevice2 connectingDevice;
	/**
	 * Row device captured on long click so the popup's menu callback knows which device to delete.
	 */
	private BluetoothDevice2 longClickedDevice;
	/**
	 * Non-null from showConnectingDialog until dismissConnectingDialog; the null check in
	 * showConnectingDialog keeps a second dialog from stacking.
	 */
	private CancelDialogFragment connectingDialog;
	private DeviceAdapter adapter;

	@Override
	protected String getLogTag() {
		return "FragmentDeviceList";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View root = inflater.inflate(R.layout.fragment_device_list, container,
				false);

		ListView listView = root.findViewById(R.id.device_list);
		adapter = new DeviceAdapter();
		listView.setAdapter(adapter);

		TextView appVersion = root.findViewById(R.id.app_version);
		PackageManager pm = getActivity().getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(getActivity().getPackageName(), 0);
			appVersion.setText(getString(R.string.app_version, new Object[] { pi.versionName }));
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package only logs, and the version label keeps its layout text.
			AppLogger.errorThrowable(getLogTag(), e.getMessage(), e);
		}

		return root;
	}

	/**
	 * Binds each entry of devices to a list_item_device row, and the item id is simply the
	 * position.
	 */
	private class DeviceAdapter extends BaseAdapter {

		private final LayoutInflater inflater = LayoutInflater.from(getActivity());

		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int position) {
			return devices.get(position);
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Rows are recycled, so every listener and switch value below is reset on each bind,
			// not only when the row is first inflated.
			if (view == null) {
				view = inflater.inflate(R.layout.list_item_device, parent,
						false);
			}

			BluetoothDevice2 device = devices.get(position);

			TextView deviceNameText = (TextView) view
					.findViewById(R.id.device_name);
			deviceNameText.setText(device.getName());
			deviceNameText.setTag(device);
			deviceNameText.setOnLongClickListener(DeviceListFragment.this);
			// Cleared first so that only rows whose device is in state 3 open the device on click.
			deviceNameText.setOnClickListener(null);

			Switch connectSwitch = (Switch) view
					.findViewById(R.id.connect_switch);
			// Detached before setChecked so that restoring the switch from the device state does
			// not reach onCheckedChanged and start a connect or disconnect.
			connectSwitch.setOnCheckedChangeListener(null);
			// State 1 leaves the switch off and enabled, and state 3 leaves it on and enabled;
			// states 0, 2 and 5 lock it, so a device in state 2 shows on but disabled.
			switch (device.getState()) {
			case 0:
				connectSwitch.setChecked(false);
				connectSwitch.setEnabled(false);
				break;
			case 2:
				connectSwitch.setChecked(true);
				connectSwitch.setEnabled(false);
				break;
			case 3:
				deviceNameText.setOnClickListener(DeviceListFragment.this);
				connectSwitch.setChecked(true);
				connectSwitch.setEnabled(true);
				break;
			case 5:
				connectSwitch.setChecked(true);
				connectSwitch.setEnabled(false);
				break;
			case 1:
				connectSwitch.setChecked(false);
				connectSwitch.setEnabled(true);
			}
			connectSwitch.setOnCheckedChangeListener(DeviceListFragment.this);
			connectSwitch.setTag(device);

			return view;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		reloadDevices();

		refreshList();
		// A dialog still open from before the stop is closed if its device is no longer in state
		// 2, the same test that onUpdate applies.
		if (connectingDialog != null) {
			if (connectingDevice.getState() != 2)
				dismissConnectingDialog();
		}
	}

	@Override
	public void onDeviceAdded(BluetoothDevice2 device) {

		if (!devices.contains(device)) {
			if (addDevice(device))
				refreshList();
		}
	}

	@Override
	public void onUpdate(BluetoothDevice2 eventDevice,
			int updateEventType, Object param) {

		// Only event type 10000 is handled, with param read as an Integer; every other event type
		// is ignored.
		switch (updateEventType) {
		case 10000:
			// Any value but 2 for the device behind the dialog ends the connect attempt.
			if (eventDevice == connectingDevice
					&& ((Integer) param != 2))
				dismissConnectingDialog();

			switch ((Integer) param) {
			// Value 0 drops a listed device and redraws, while an unlisted one returns with
			// nothing to redraw.
			case 0:
				if (!devices.contains(eventDevice)) {
					return;
				} else {
					devices.remove(eventDevice);
				}

				break;

			// Value 1 adds an unlisted device through addDevice, which re-sorts, and returns; an
			// already listed device only redraws.
			case 1:
				if (!devices.contains(eventDevice)) {

					if (addDevice(eventDevice))
						refreshList();

					return;
				}

				break;

			case 2:
			case 3:
				break;

			// Values 2 and 3 only redraw the rows, and any other value returns without a redraw.
			default:
				return;
			}

			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDeviceRemoved(BluetoothDevice2 device) {
		if (devices.remove(device))
			adapter.notifyDataSetChanged();
	}

	/**
	 * Returns true only for a device that passes isListed and is not yet present; it neither sorts
	 * nor notifies, so callers follow with refreshList.
	 */
	private boolean addDevice(BluetoothDevice2 device) {
		if (isListed(device) && !devices.contains(device))
			return devices.add(device);
		else
			return false;
	}

	private void reloadDevices() {
		// The list is rebuilt from deviceManager, so entries the manager no longer holds are
		// dropped; it is not sorted here, and onStart() calls refreshList afterwards.
		devices.clear();

		for (BluetoothDevice2 device : deviceManager.getDevices()
				.values())
			addDevice(device);
	}

	/**
	 * States 1 through 5 are listed; any other state, such as 0, keeps the device out of the list.
	 */
	private boolean isListed(BluetoothDevice2 device) {
		switch (device.getState()) {
		case 3:
		case 4:
		case 5:
		case 1:
		case 2:
			return true;
		default:
			return false;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		AppLogger.debug(getLogTag(), "onCheckedChanged(., " + isChecked + ")");

		BluetoothDevice2 device = (BluetoothDevice2) buttonView.getTag();

		if (buttonView.isChecked()) {
			connectingDevice = device;
			showConnectingDialog();
			device.connect();
		} else {
			// Switching a device off forgets it as the last opened device, so a later first launch
			// will not reopen it.
			if (device.getAddress().equals(
					LastDevicePrefs.getLastDevice(getContext())))
				LastDevicePrefs.setLastDevice(getContext(), "");
			device.disconnect();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the connecting dialog; the result code is not read, so any result
		// cancels the connect.
		switch (requestCode) {
		case 0:
			connectingDevice.disconnect();
			dismissConnectingDialog();
		}
	}

	@Override
	public void onClick(View v) {
		if (v instanceof TextView) {
			openDevice(
					((BluetoothDevice2) v.getTag()).getAddress(),
					false);
		}
	}

	/**
	 * The address is saved first so that a later first launch can reopen this device, and
	 * startedByOS travels on as key.first_launch.
	 */
	private void openDevice(String address, boolean startedByOS) {
		LastDevicePrefs.setLastDevice(getContext(), address);

		DeviceFragment fragment = new DeviceFragment();
		Bundle args = new Bundle();
		args.putString("key.device.address", address);
		args.putBoolean("key.first_launch",
				startedByOS);
		fragment.setArguments(args);

		getParentFragmentManager().beginTransaction()
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
				.replace(R.id.activity_main_container, fragment, "FragmentDevice")
				.addToBackStack("FragmentDevice").commit();
	}

	@Override
	public boolean onLongClick(View v) {
		if (v instanceof TextView) {
			longClickedDevice = (BluetoothDevice2) v.getTag();
			showDeleteMenu(v);
			return true;
		} else {
			return false;
		}
	}

	private void showDeleteMenu(View v) {
		PopupMenu menu = new PopupMenu(getActivity(), v);
		// A single entry with item id 0; onMenuItemClick does not check which item was picked.
		menu.getMenu().add(0, 0, 0, R.string.action_delete);
		menu.setOnMenuItemClickListener(this);
		menu.show();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (longClickedDevice != null) {
			// The devices list is not edited here; it only shrinks in onDeviceRemoved or onUpdate.
			deviceManager.removeDevice(longClickedDevice);
			if (longClickedDevice.getAddress().equals(
					LastDevicePrefs.getLastDevice(getContext())))
				LastDevicePrefs.setLastDevice(getContext(), "");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * String.compareTo is case-sensitive, so a device named "Bravo" sorts before one named "alpha"
	 * because uppercase letters come first.
	 */
	private void sortDevices() {
		Collections.sort(devices, new Comparator<BluetoothDevice2>() {

			@Override
			public int compare(BluetoothDevice2 lhs, BluetoothDevice2 rhs) {
				return lhs.getName().compareTo(rhs.getName());
			}
		});
	}

	private void refreshList() {
		sortDevices();
		adapter.notifyDataSetChanged();
	}

	private void showConnectingDialog() {
		// Skipped while a dialog is already up, so repeated toggles show at most one.
		if (connectingDialog == null && connectingDevice != null) {
			connectingDialog = new CancelDialogFragment();
			Bundle args = new Bundle();
			args.putString("key.title", connectingDevice.getName());
			args.putString("key.content",
					getString(R.string.connecting));
			connectingDialog.setArguments(args);
			// request code 0 is handled in onActivityResult
			connectingDialog.setTargetFragment(this, 0);
			connectingDialog.show(getParentFragmentManager(), "DialogCancel");
		}
	}

	private void dismissConnectingDialog() {
		if (connectingDialog != null) {
			connectingDialog.dismiss();
			connectingDialog = null;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The flag is removed after one read so that recreating the fragment does not reopen the
		// device again; an empty saved address opens nothing.
		if (getArguments().getBoolean("key.first_launch", false)) {
			getArguments().remove("key.first_launch");
			String lastAddr = LastDevicePrefs
					.getLastDevice(getContext());
			if (lastAddr.length() > 0)
				openDevice(lastAddr, true);
		}
	}
}
