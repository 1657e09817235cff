/*
 * Shows the VPN monitor's main screen: a profile spinner, a connect switch, a status animation and
 * optional traffic statistics, all fed by the bound monitor service that the base class holds in
 * monService. Service callbacks drive the display: onConfigReloaded fills the spinner,
 * onRefreshState copies GUI flags into the AnimationRenderer, onConnStateChanged sets its state
 * index, and onStatDataReceived formats counters. Every animation update then loops on nextFrame
 * until it gets a bitmap and shows it in animationImage. LicenseInfo flags decide which menu items
 * and controls are shown or enabled. initViews must run before any callback that touches the views
 * or the renderer.
 */
package de.eldavik.vpn.ncpmon;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import de.eldavik.vpn.R;
import de.eldavik.vpn.service.LicenseInfo;
import de.eldavik.vpn.service.ncpmonlibGuiFlags;
import de.eldavik.vpn.service.ncpmonlibStatisticData;

import java.util.Collections;
import java.util.List;

public class MainScreen extends ConMainScreen
{
	protected Spinner profileSpinner = null;
	private TextView errorText = null;
	protected TextView gatewayUrlLabel = null;

	private TextView totalTxText = null;
	private TextView totalRxText = null;
	private TextView speedText = null;
	private TextView timeOnlineText = null;
	private TextView timeoutText = null;
	private TextView encryptionText = null;

	private TextView totalTxLabel = null;
	private TextView totalRxLabel = null;
	private TextView speedLabel = null;
	private TextView timeOnlineLabel = null;
	private TextView timeoutLabel = null;
	private TextView encryptionLabel = null;
	private TextView spaceStatisticLogo = null;

	private ImageView animationImage = null;

	/**
	 * Totals from the previous statistics sample; onStatDataReceived subtracts them from the new
	 * totals to get the speed value.
	 */
	private long lastTxBytes = 0;
	private int lastRxBytes = 0;

	/**
	 * Set by onRefreshState when the service reports iPin == 1; onPrepareOptionsMenu enables the
	 * Reset PIN item only while this is true.
	 */
	private boolean pinPresent = false;

	private AnimationRenderer animationRenderer = null;
	/**
	 * Error code whose texts are on the animation now; onErrorCode skips codes equal to it.
	 */
	private int lastErrorCode = 0;

	/**
	 * Reacts to a spinner pick by making that entry the active profile through selectProfile.
	 */
	private class ProfileSelectionListener implements AdapterView.OnItemSelectedListener
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
		{
			parent.setSelection(pos);
			activeProfileName = parent.getItemAtPosition(pos).toString();
			if (LicenseInfo.getInstance().isJuniperBuild())
			{
				// This literal must match the entry onConfigReloaded appends in the Juniper build;
				// choosing it ends any running connection and shows the URL entry controls.
				if (activeProfileName.equals("New Connection"))
				{
					// Any state other than 0 makes the listener disconnect and reset the PIN
					// before the new gateway is typed in.
					if (monService.getConnectState() != 0)
					{
						monService.monLib.Disconnect();
						monService.monLib.ResetPin();
					}
					serverUrlEdit.setVisibility(View.VISIBLE);
					menuButton.setVisibility(View.VISIBLE);
					gatewayUrlLabel.setVisibility(View.VISIBLE);
				}
			}

			// A failed selection is only logged; the spinner keeps showing the picked name.
			boolean retValue = (activeProfileName != null) ? selectProfile(activeProfileName) : false;
			if (retValue == false)
			{
				Log.e("NcpMon MainScreen", "SelectDestination failed");
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		initViews();
	}

	public void initViews()
	{
		// Finds every view and attaches its listener; the renderer is created last, so callbacks
		// that check animationRenderer for null do nothing until this method ends.
		profileSpinner = (Spinner) findViewById(R.id.spnProfile);
		profileSpinner.setOnItemSelectedListener(new ProfileSelectionListener());

		errorText = (TextView) findViewById(R.id.txtError);
		connectSwitch = (Switch) findViewById(R.id.mainSwitchConnect);
		// Runs before animationRenderer exists, so onErrorCode returns at once and leaves
		// lastErrorCode at 0.
		onErrorCode(0);

		totalTxText = (TextView) findViewById(R.id.txtTotalTx);
		totalRxText = (TextView) findViewById(R.id.txtTotalRx);
		speedText = (TextView) findViewById(R.id.txtSpeed);
		timeOnlineText = (TextView) findViewById(R.id.txtTimeOnline);
		timeoutText = (TextView) findViewById(R.id.txtTimeout);
		encryptionText = (TextView) findViewById(R.id.txtEncryption);

		totalTxLabel = (TextView) findViewById(R.id.txtLblTotalTx);
		totalRxLabel = (TextView) findViewById(R.id.txtLblTotalRx);
		speedLabel = (TextView) findViewById(R.id.txtLblSpeed);
		timeOnlineLabel = (TextView) findViewById(R.id.txtLblTimeOnline);
		timeoutLabel = (TextView) findViewById(R.id.txtLblTimeout);
		encryptionLabel = (TextView) findViewById(R.id.txtLblEncryption);
		spaceStatisticLogo = (TextView) findViewById(R.id.txtSpaceStatisticLogo);

		animationImage = (ImageView) findViewById(R.id.imgAnimation);

		// Statistic fields start empty and stay so until the first onStatDataReceived call.
		totalTxText.setText("");
		totalRxText.setText("");
		speedText.setText("");
		timeOnlineText.setText("");
		timeoutText.setText("");
		encryptionText.setText("");
		connectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
			{
				// Switching on from state 2 clears the overlay texts and resets lastErrorCode, so
				// the next error code is shown again even when it equals the last one.
				if ((connState == 2) && (connectSwitch.isChecked()))
				{
					animationRenderer.aboveText = "";
					animationRenderer.belowText = "";
					resetLastErrorCode();
				}
				onConnectClicked();
			}
		});
		connectSwitch.setTextOn(getString(R.string.mainSwitchOn));
		connectSwitch.setTextOff(getString(R.string.mainSwitchOff));
		// The encryption row is removed from its parent container, so it never shows, though
		// setStatisticsVisible still changes the visibility of its text views.
		final LinearLayoutCompat layoutEncryption = (LinearLayoutCompat) findViewById(R.id.layoutEncryption);
		final LinearLayoutCompat layoutEncryptionContainer = (LinearLayoutCompat) layoutEncryption.getParent();
		layoutEncryptionContainer.removeView(layoutEncryption);
		// create image renderer
		animationRenderer = new AnimationRenderer(this);
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater menuinflater = getMenuInflater();
		menuinflater.inflate(R.menu.main_options, menu);
		// Premium builds hide the connect, statistics, import, reset PIN and unlock entries; the
		// switch and the spinner are handled in onNcpMonServiceConnected.
		if (LicenseInfo.getInstance().isPremiumVariant())
		{
			// special layout for the premium variant
			menu.findItem(R.id.mainBtnConnect).setVisible(false);
			menu.findItem(R.id.mainBtnStatistic).setVisible(false);
			menu.findItem(R.id.mainBtnImport).setVisible(false);
			menu.findItem(R.id.mainBtnResetPin).setVisible(false);
			menu.findItem(R.id.mainBtnUnlockParams).setVisible(false);
		}

		if (LicenseInfo.getInstance().isJuniperBuild())
		{
			// special layout for Juniper build
			// no configure and unlock params in menu for Juniper build!
			menu.findItem(R.id.mainBtnConfigure).setVisible(false);
			menu.findItem(R.id.mainBtnUnlockParams).setVisible(false);
		}

		// The test entry is hidden in every build; onTestAction does nothing except return true.
		menu.findItem(R.id.mainBtnTest).setVisible(false);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem menuitem)
	{
		int i = menuitem.getItemId();
		// The Connect entry only flips the switch; the switch listener then calls
		// onConnectClicked, so both paths share one code path.
		if (i == R.id.mainBtnConnect)
		{
			if (connectSwitch.isChecked())
			{
				connectSwitch.setChecked(false);
			} else
			{
				connectSwitch.setChecked(true);
			}
		} else if (i == R.id.mainBtnStatistic)
		{
			openStatistics();
		} else if (i == R.id.mainBtnLog)
		{
			openMonLog();
		} else if (i == R.id.mainBtnExit)
		{
			exitApp();
		} else if (i == R.id.mainBtnGeneralSettings)
		{
			openGeneralSettings();
		} else if (i == R.id.mainBtnConfigure)
		{
			// The Configure entry opens the profile list through isMonitorAvailable, which does
			// nothing when no service is bound.
			isMonitorAvailable();
		} else if (i == R.id.mainBtnImport)
		{
			openImport();
		} else if (i == R.id.mainBtnResetPin)
		{
			resetPin();
		} else if (i == R.id.mainBtnUnlockParams)
		{
			toggleParamsLock();
		} else if (i == R.id.mainBtnAbout)
		{
			openLicInfo();
		} else if (i == R.id.mainBtnTest)
		{
			onTestAction();
		} else
		{
			return super.onOptionsItemSelected(menuitem);
		}
		return true;
	}

	/**
	 * Runs before the menu is shown, so titles and enabled flags follow the current connState,
	 * pinPresent and license flags each time.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.mainBtnConnect);
		if (menuItem != null)
		{
			// Title by state: 0 gives Disconnect, 1 gives Stop, 2 gives Connect; any other state
			// keeps the last title.
			if (connState == 0)
			{
				menuItem.setTitle(R.string.mainBtnDisconnect);
			} else if (connState == 1)
			{
				menuItem.setTitle(R.string.mainBtnStop);
			} else if (connState == 2)
			{
				menuItem.setTitle(R.string.mainBtnConnect);
			}
		}

		// When bit 0x10 of versionMajor is set, Configure is enabled only while spareFlag is true;
		// without the bit it keeps its earlier state.
		if (((LicenseInfo.getInstance().versionMajor) & 0x10) > 0)
		{
			MenuItem menuitem1 = menu.findItem(R.id.mainBtnConfigure);
			if (menuitem1 != null)
			{
				menuitem1.setEnabled(LicenseInfo.getInstance().spareFlag);
			}
		}

		MenuItem menuItemPin = menu.findItem(R.id.mainBtnResetPin);
		if (menuItemPin != null)
		{
			if (pinPresent)
			{
				menuItemPin.setEnabled(true);
			} else
			{
				menuItemPin.setEnabled(false);
			}
		}

		// Unlicensed installs hide Reset PIN whatever pinPresent says.
		if (!LicenseInfo.getInstance().isLicensed())
		{
			menu.findItem(R.id.mainBtnResetPin).setVisible(false);
		}

		// With bit 0x40000 of versionMajor set, Statistics follows spareFlag; otherwise it is
		// always enabled.
		MenuItem menuItemStat = menu.findItem(R.id.mainBtnStatistic);
		if (((LicenseInfo.getInstance().versionMajor) & 0x40000) > 0)
		{
			if (!LicenseInfo.getInstance().spareFlag)
				menuItemStat.setEnabled(false);
			else
				menuItemStat.setEnabled(true);
		} else
			menuItemStat.setEnabled(true);

		// Without extraFeature the entry is disabled; with it, the title offers Lock while
		// spareFlag is true and Unlock while it is false.
		MenuItem menuItemUnlockParams = menu.findItem(R.id.mainBtnUnlockParams);
		if (LicenseInfo.getInstance().extraFeature)
		{
			menuItemUnlockParams.setEnabled(true);
			if (LicenseInfo.getInstance().spareFlag)
			{
				menuItemUnlockParams.setTitle(R.string.mainMenuLockParams);
			} else
			{
				menuItemUnlockParams.setTitle(R.string.mainMenuUnlockParams);
			}
		} else
		{
			menuItemUnlockParams.setEnabled(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean isMonitorAvailable()
	{
		if ((monService != null) && (monBound == true))
		{
			Intent profileListView = new Intent(this, ProfileListPrefScreen.class);
			startActivity(profileListView);
			return true;
		}

		return false;
	}

	protected boolean openGeneralSettings()
	{
		Intent generalSettings = new Intent(this, GeneralSettingsScreen.class);
		startActivity(generalSettings);
		return true;
	}

	protected void onResume()
	{
		super.onResume();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Read on every resume, so a change made in GeneralSettingsScreen applies as soon as the
		// user returns here.
		boolean hideStatisticsMain = prefs.getBoolean(getString(R.string.generalSettingsHideStatMain), false);
		if (hideStatisticsMain)
			setStatisticsVisible(false);
		else
			setStatisticsVisible(true);
	}

	@Override
	protected void onNcpMonServiceConnected()
	{
		super.onNcpMonServiceConnected();
		// The list is filled once the service is ready, and not during a download.
		if ((monService != null) && (monService.isReady()))
		{
			if (downloadingFlag == false)
				onConfigReloaded();
			onRefreshState();
		}

		// INVISIBLE keeps the switch's space in the layout while making it unusable, together with
		// the disabled spinner.
		if (LicenseInfo.getInstance().isPremiumVariant())
		{
			// special layout for the premium variant
			profileSpinner.setEnabled(false);
			connectSwitch.setVisibility(View.INVISIBLE);
		}
	}

	private boolean openImport()
	{
		Intent importScreen = new Intent(this, ImportScreen.class);
		startActivity(importScreen);
		return true;
	}

	/**
	 * Needs a bound and ready service; otherwise it returns false and nothing happens.
	 */
	private boolean resetPin()
	{
		if (!((monService == null) || (monBound != true) || (monReady != true)))
		{
			monService.monLib.ResetPin();
			return true;
		} else
		{
			return false;
		}
	}

	private boolean toggleParamsLock()
	{
		// Locking happens at once here; unlocking goes through UnlockParamsScreen, started with
		// request code 4.
		if (LicenseInfo.getInstance().spareFlag)
		{
			// switch back to locked state
			LicenseInfo.getInstance().spareFlag = false;
			monService.monLib.Log(5, "Set Params locked");
			return true;
		} else
		{
			Intent unlockView = new Intent(this, UnlockParamsScreen.class);
			startActivityForResult(unlockView, 4);
			return true;
		}
	}

	/**
	 * Does nothing unless the service is bound and ready; otherwise it resets the PIN and the
	 * monitor before leaving the screen.
	 */
	private boolean exitApp()
	{
		if (!((monService == null) || (monBound != true) || (monReady != true)))
		{
			isVpnActive();
			monService.monLib.ResetPin();
			monService.resetMonitor();
			// Debug builds set finishOnDestroy and finish the activity; other builds only move the
			// task to the background, so the activity stays alive.
			if (LicenseInfo.getInstance().isDebugEnabled())
			{
				finishOnDestroy = true;
				finish();
			} else
				moveTaskToBack(true);
			return true;
		} else
		{
			return false;
		}
	}

	@Override
	protected void onConfigReloaded()
	{
		// Without a bound service there is no profile list, and the spinner keeps its old adapter.
		if ((monService == null || !monBound))
		{
			return;
		}

		List<String> devList;
		String activeDev;
		int devIndex;
		devList = getProfileList();

		if (devList == null)
		{
			Log.e("NcpMon MainScreen", "GetProfileList failed");
			return;
		}
		// offer an entry for a new connection in the Juniper build
		if (LicenseInfo.getInstance().isJuniperBuild())
		{
			devList.add("New Connection");
		}

		activeDev = getActiveProfile();
		// Sorting happens after the Juniper entry is added, so "New Connection" is placed
		// alphabetically among the profiles and not at the end.
		Collections.sort(devList);
		devIndex = 0;
		if (activeDev.equals(""))
		{
			// nothing active, display first element in list
			if (!devList.isEmpty())
			{
				activeDev = devList.get(0);
				if (activeDev != null)
				{
					// activate first entry
					selectProfile(activeDev);
				}
			}
		} else
		{
			// The active profile's position in the sorted list becomes the spinner selection
			// below; in the empty-name case the first entry, index 0, is chosen.
			devIndex = devList.indexOf(activeDev);
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, devList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		profileSpinner.setAdapter(adapter);
		profileSpinner.setSelection(devIndex);
	}

	@Override
	public void onPrepareMonitor()
	{
		if ((monService != null) || (monBound == true))
			return;

		if (animationRenderer == null)
			return;

		// Puts the renderer back to its baseline states (card, PIN, path finder and endpoint
		// security 0; link, auth, crypt and compression 3) and clears pinPresent before drawing
		// one frame.
		pinPresent = false;
		animationRenderer.cardState = 0;
		animationRenderer.pinState = 0;
		animationRenderer.linkState = 3;
		animationRenderer.authState = 3;
		animationRenderer.cryptState = 3;
		animationRenderer.compState = 3;
		animationRenderer.pathFinderState = 0;
		animationRenderer.epSecState = 0;
		Bitmap imageBitmap = null;
		// nextFrame can return null; the loop keeps calling it until a bitmap comes back, so this
		// call blocks until the renderer has a frame.
		do
		{
			imageBitmap = animationRenderer.nextFrame();
		} while (imageBitmap == null);

		animationImage.setImageBitmap(imageBitmap);
	}


	@Override
	public void onRefreshState()
	{
		if ((monService == null) || (monBound == false))
			return;

		if (animationRenderer == null)
			return;

		Bitmap imageBitmap = null;

		// Each flag is copied into the renderer only for the values it knows; any other value
		// falls back to a default, for example iLink 7 gives linkState 3.
		ncpmonlibGuiFlags guiFlags = monService.getGuiFlags();

		// pinPresent is true only for iPin 1; iPin 2 still sets pinState 2 below but keeps Reset
		// PIN disabled.
		if (guiFlags.iPin == 1)
		{
			pinPresent = true;
		} else
		{
			pinPresent = false;
		}

		if (guiFlags.iCardState == 1)
		{
			animationRenderer.cardState = 1;
		} else if (guiFlags.iCardState == 2)
		{
			animationRenderer.cardState = 2;
		} else
		{
			animationRenderer.cardState = 0;
		}

		if (guiFlags.iPin == 1)
		{
			animationRenderer.pinState = 1;
		} else if (guiFlags.iPin == 2)
		{
			animationRenderer.pinState = 2;
		} else
		{
			animationRenderer.pinState = 0;
		}

		if (guiFlags.iLink == 0)
		{
			animationRenderer.linkState = 0;
		} else if (guiFlags.iLink == 1)
		{
			animationRenderer.linkState = 1;
		} else if (guiFlags.iLink == 2)
		{
			animationRenderer.linkState = 2;
		} else
		{
			animationRenderer.linkState = 3;
		}

		if (guiFlags.iAuth == 0)
		{
			animationRenderer.authState = 0;
		} else if (guiFlags.iAuth == 1)
		{
			animationRenderer.authState = 1;
		} else if (guiFlags.iAuth == 2)
		{
			animationRenderer.authState = 2;
		} else
		{
			animationRenderer.authState = 3;
		}

		if (guiFlags.iCrypt == 0)
		{
			animationRenderer.cryptState = 0;
		} else if (guiFlags.iCrypt == 1)
		{
			animationRenderer.cryptState = 1;
		} else if (guiFlags.iCrypt == 2)
		{
			animationRenderer.cryptState = 2;
		} else
		{
			animationRenderer.cryptState = 3;
		}

		// Unlike the other flags, iComp 0 maps to compState 3, the same as unknown values.
		if (guiFlags.iComp == 0)
		{
			animationRenderer.compState = 3;
		} else if (guiFlags.iComp == 1)
		{
			animationRenderer.compState = 1;
		} else if (guiFlags.iComp == 2)
		{
			animationRenderer.compState = 2;
		} else
		{
			animationRenderer.compState = 3;
		}

		if (guiFlags.iPathFinder == 1)
		{
			animationRenderer.pathFinderState = 1;
		} else
		{
			animationRenderer.pathFinderState = 0;
		}

		// A nonzero endpoint security state is shown only while connState is 0; in any other state
		// it is drawn as 0.
		if (guiFlags.iEpSec == 0)
		{
			animationRenderer.epSecState = 0;
		} else if (guiFlags.iEpSec == 1 && connState == 0)
		{
			animationRenderer.epSecState = 1;
		} else if (guiFlags.iEpSec == 2 && connState == 0)
		{
			animationRenderer.epSecState = 2;
		} else if (guiFlags.iEpSec == 3 && connState == 0)
		{
			animationRenderer.epSecState = 3;
		} else
		{
			animationRenderer.epSecState = 0;
		}

		do
		{
			imageBitmap = animationRenderer.nextFrame();
		} while (imageBitmap == null);

		animationImage.setImageBitmap(imageBitmap);
		return;
	}

	@Override
	protected void onStatDataReceived()
	{
		String speedValue;
		long diffByte;
		// Does nothing without a bound service; lastTxBytes and lastRxBytes then keep their old
		// values for the next sample.
		if (!((monService == null) || (monBound == false)))
		{
			ncpmonlibStatisticData statData = monService.getStatisticData();
			timeOnlineText.setText(statData.conStatsConTime + " sec.");
			timeoutText.setText(statData.conStatsConTimeout + " sec.");
			// Units switch at 10000: 9999 bytes show as bytes, 10000 bytes show as 9.765625 KByte,
			// and once bytes / 1024 reaches 10000 (10,240,000 bytes) the value is shown in MByte.
			if (statData.conStatsTotTxBytes < 10000L)
			{
				totalTxText.setText(String.format(getString(R.string.statTxtByte), new Object[]{Long.valueOf(statData.conStatsTotTxBytes)}));
			} else if (statData.conStatsTotTxBytes / 1024L < 10000L)
			{
				totalTxText.setText(String.format(getString(R.string.statTxtKByte), new Object[]{Float.valueOf(statData.conStatsTotTxBytes / 1024F)}));
			} else
			{
				totalTxText.setText(String.format(getString(R.string.statTxtMByte), new Object[]{Float.valueOf(statData.conStatsTotTxBytes / 1024F / 1024F)}));
			}
			// Received bytes use the same thresholds as sent bytes, with int arithmetic.
			if (statData.conStatsTotRxBytes < 10000)
			{
				totalRxText.setText(String.format(getString(R.string.statTxtByte), new Object[]{Integer.valueOf(statData.conStatsTotRxBytes)}));
			} else if (statData.conStatsTotRxBytes / 1024 < 10000)
			{
				totalRxText.setText(String.format(getString(R.string.statTxtKByte), new Object[]{Float.valueOf(statData.conStatsTotRxBytes / 1024F)}));
			} else
			{
				totalRxText.setText(String.format(getString(R.string.statTxtMByte), new Object[]{Float.valueOf(statData.conStatsTotRxBytes / 1024F / 1024F)}));
			}

			// Modes without a case, 1 among them, show the unknown encryption text.
			switch (statData.conStatsEncryptMode)
			{
				case 0:
					encryptionText.setText(R.string.statEncryptionNone);
					break;
				case 2:
					encryptionText.setText(R.string.statEncryptionDES);
					break;
				case 3:
					encryptionText.setText(R.string.statEncryption3DES);
					break;
				case 4:
					encryptionText.setText(R.string.statEncryptionBlowfish);
					break;
				case 5:
					encryptionText.setText(R.string.statEncryptionBlowfish448);
					break;
				case 6:
					encryptionText.setText(R.string.statEncryptionAES128);
					break;
				case 7:
					encryptionText.setText(R.string.statEncryptionAES192);
					break;
				case 8:
					encryptionText.setText(R.string.statEncryptionAES256);
					break;
				default:
					encryptionText.setText(R.string.statEncryptionUnknown);
					break;
			}
			// The speed value is the growth of sent plus received bytes since the last sample, in
			// KByte: totals 5000 then 7048 give 2048 bytes, shown as "     2.000".
			diffByte = lastTxBytes + lastRxBytes;
			if (diffByte != (statData.conStatsTotTxBytes + statData.conStatsTotRxBytes))
			{
				diffByte = statData.conStatsTotTxBytes + statData.conStatsTotRxBytes - (lastTxBytes + lastRxBytes);
				if (diffByte > 0)
				{
					// %10.3f pads to ten characters and uses the default locale's decimal
					// separator.
					speedValue = String.format("%10.3f", diffByte / 1024.0000000000000000);
				} else
				{
					// no traffic or negative difference
					speedValue = "0,000";
				}
			} else
			{
				// no traffic
				speedValue = "0,000";
			}
			speedText.setText(speedValue);
			// The new totals become the baseline for the next sample.
			lastTxBytes = statData.conStatsTotTxBytes;
			lastRxBytes = statData.conStatsTotRxBytes;
		}
	}

	private void setStatisticsVisible(boolean vis)
	{
		// GONE, not INVISIBLE, so hidden statistics take no layout space.
		int currentVisibility = (vis) ? View.VISIBLE : View.GONE;
		totalTxLabel.setVisibility(currentVisibility);
		totalTxText.setVisibility(currentVisibility);
		totalRxLabel.setVisibility(currentVisibility);
		totalRxText.setVisibility(currentVisibility);
		speedLabel.setVisibility(currentVisibility);
		speedText.setVisibility(currentVisibility);
		timeOnlineLabel.setVisibility(currentVisibility);
		timeOnlineText.setVisibility(currentVisibility);
		timeoutLabel.setVisibility(currentVisibility);
		timeoutText.setVisibility(currentVisibility);
		encryptionLabel.setVisibility(currentVisibility);
		encryptionText.setVisibility(currentVisibility);
		spaceStatisticLogo.setVisibility(currentVisibility);
	}

	@Override
	protected void onErrorCode(int errorCode)
	{
		if (animationRenderer == null)
			return;

		// Repeating the same code leaves the texts alone, so text set by onDownloadMessage is kept
		// until the code changes or resetLastErrorCode runs.
		if (errorCode != lastErrorCode)
		{
			animationRenderer.aboveText = NetErrorMessages.getAboveErrorText(this, errorCode);
			animationRenderer.belowText = NetErrorMessages.getBelowErrorText(this, errorCode);
			lastErrorCode = errorCode;
		}
		return;
	}

	/**
	 * After this, the next onErrorCode call with any nonzero code writes its texts again.
	 */
	void resetLastErrorCode()
	{
		lastErrorCode = 0;
		return;
	}

	@Override
	protected void onDownloadMessage(String belowMessage, String aboveMessage)
	{
		// No null check: this fails if it is called before initViews has created the
		// renderer.
		this.animationRenderer.aboveText = aboveMessage;
		this.animationRenderer.belowText = belowMessage;
	}

	@Override
	protected void onConnStateChanged(int newState)
	{
		// States 0 to 4 are copied to both the renderer and lastConnState; other values leave
		// both unchanged.
		if (animationRenderer != null)
		{
			if (newState == 0)
			{
				animationRenderer.stateIndex = 0;
				lastConnState = 0;
			} else if (newState == 1)
			{
				animationRenderer.stateIndex = 1;
				lastConnState = 1;
			} else if (newState == 2)
			{
				animationRenderer.stateIndex = 2;
				lastConnState = 2;
			} else if (newState == 3)
			{
				animationRenderer.stateIndex = 3;
				lastConnState = 3;
			} else if (newState == 4)
			{
				animationRenderer.stateIndex = 4;
				lastConnState = 4;
			}
		}
		Bitmap bitmap;
		// A frame is drawn after every state change, whatever the new state value is.
		do
		{
			bitmap = animationRenderer.nextFrame();
		} while (bitmap == null);
		animationImage.setImageBitmap(bitmap);
	}

	private boolean onTestAction()
	{
		return true;
	}
}
